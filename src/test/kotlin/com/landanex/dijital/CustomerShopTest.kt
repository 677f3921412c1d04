/*
 * CustomerTestBase gives the customer tests a few helpers. They read the seeded customer's id and
 * cart, log in before launch, click through a semantics matcher, and catch the link the app
 * starts. CustomerShopTest drives the shop through the home screen, the hosting and apps tabs, a
 * category screen, domain search and cart checkout. After each flow it reads the customer's cart
 * or orders from the stub's store, so that what the screen showed is proved to have reached the
 * server.
 */
package com.landanex.dijital

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.landanex.dijital.stub.CartLine
import com.landanex.dijital.stub.ShopStubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Customer tests run logged in as the seeded customer, through the real login call. */
abstract class CustomerTestBase : AppTestBase() {
    /**
     * This is a getter, so each use queries the store again while holding its lock.
     */
    protected val customerId get() = inStore { users.first { it.email == ShopStubServer.CUSTOMER_EMAIL }.id }

    /**
     * Copies every line so assertions work on a snapshot; orEmpty gives an empty list when the
     * customer has no cart.
     */
    protected fun cart() = inStore { carts[customerId].orEmpty().map { it.copy() } }

    protected fun startLoggedIn() {
        // Login comes before launch, so MainActivity starts with the stored token.
        loginCustomer()
        launch()
    }

    protected fun click(matcher: SemanticsMatcher) {
        // The wait needs one or more matches, but onNode then demands exactly one, so the matcher
        // must be narrow enough.
        waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).performClick()
        compose.waitForIdle()
    }

    /**
     * Does not wait; it checks the screen as it is now, so callers use it after a positive wait.
     */
    protected fun absent(text: String) = assertEquals(0, compose.onAllNodesWithText(text).fetchSemanticsNodes().size)

    /** The next activity the app started (an ACTION_VIEW link), waited for. */
    protected fun startedIntent(): Intent {
        var intent: Intent? = null
        // nextStartedActivity returns and removes the next recorded intent, or null; also stores
        // it in intent so the loop can stop.
        waitUntil { shadowOf(context as Application).nextStartedActivity.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!
    }
}

class CustomerShopTest : CustomerTestBase() {

    @Test
    fun homeShowsCategoriesAndFeaturedAndSheetAddsToCart() {
        startLoggedIn()
        waitFor("Hizmet Kategorileri")
        // Every category in the store must be shown on the home screen.
        store.categories.forEach { node(it.name) }
        node("Öne Çıkan Hizmetler")
        node("Kurumsal Hosting")
        // The "₺/ay" suffix is the monthly one that RulesTest checks in formatPrice.
        node("49.90 ₺/ay")
        tap("Başlangıç Hosting")
        tap("Sepete Ekle")
        waitFor("Başlangıç Hosting sepete eklendi.")
        // Exactly one line, with quantity 1.
        assertEquals(listOf("Başlangıç Hosting" to 1), cart().map { it.name to it.qty })
    }

    @Test
    fun hostingAndAppsTabsAndCategoryScreenListTheirProductsAndAdd() {
        startLoggedIn()
        tap("Hosting")
        listOf("Başlangıç Hosting", "Profesyonel Hosting", "Kurumsal Hosting").forEach { node(it) }
        // Each tab lists only its own products.
        absent("E-Ticaret Sitesi")
        tap("Uygulamalar")
        listOf("Kurumsal Web Sitesi", "E-Ticaret Sitesi", "Ön Muhasebe Programı", "Randevu Uygulaması").forEach { node(it) }
        absent("Profesyonel Hosting")
        tap("Anasayfa")
        tap("Web Sitesi")
        node("Kurumsal Web Sitesi")
        absent("Ön Muhasebe Programı")
        // Picks the add-to-cart icon inside the "E-Ticaret Sitesi" row, not the first one on
        // screen.
        click(hasContentDescription("Sepete ekle") and hasAnyAncestor(hasText("E-Ticaret Sitesi")))
        waitFor("E-Ticaret Sitesi sepete eklendi.")
        assertEquals(listOf("E-Ticaret Sitesi"), cart().map { it.name })
        // One of the apps tab's slugs is refused: the others' products still show.
        inStore { categories.removeAll { it.slug == "mobil-uygulama" } }
        tap("Uygulamalar")
        listOf("Kurumsal Web Sitesi", "Ön Muhasebe Programı").forEach { node(it) }
        // The error text must not replace the tab when only one of its slugs fails.
        absent("Kategori bulunamadı.")
    }

    @Test
    fun domainSearchShowsTakenAndAddsFreeDomain() {
        startLoggedIn()
        tap("Alan Adı")
        type("Alan adı", "ornek")
        tap("Sorgula")
        waitFor("ornek.com.tr")
        node("ornek.net")
        // Exactly one of the listed domains is shown as taken.
        assertEquals(1, compose.onAllNodesWithText("Dolu").fetchSemanticsNodes().size)
        // Picks the add button that shares a parent with ornek.net.
        click(hasText("Sepete ekle") and hasAnySibling(hasText("ornek.net")))
        waitFor("ornek.net sepete eklendi (299.90 ₺).")
        assertEquals(listOf("ornek.net"), cart().map { it.domainName })
    }

    @Test
    fun cartChangesQuantityRemovesAndChecksOut() {
        startLoggedIn()
        inStore {
            val hosting = products.first { it.name == "Başlangıç Hosting" }
            val domain = products.first { it.tld == "net" }
            // Seeds a two-line cart straight into the store: one hosting line at quantity 1 and
            // one domain line for deneme.net.
            carts[customerId] = mutableListOf(
                CartLine("p${hosting.id}", hosting.id, hosting.name, hosting.price, 1, null),
                CartLine("p${domain.id}-deneme.net", domain.id, "${domain.name}: deneme.net", domain.price, 1, "deneme.net"),
            )
        }
        tap("Hosting")
        // On the hosting tab the only unlabelled clickable opens the cart.
        click(unlabeled)
        // Worked from the totals below, the hosting line costs 49.90 and the domain 299.90: 49.90
        // + 299.90 = 349.80, then 2 × 49.90 + 299.90 = 399.70.
        waitFor("Toplam: 349.80 ₺")
        // The first "+" belongs to the hosting line, which is first in the cart.
        compose.onAllNodesWithText("+")[0].performClick()
        waitFor("Toplam: 399.70 ₺")
        assertEquals(2, cart()[0].qty)
        compose.onAllNodesWithText("-")[0].performClick()
        waitFor("Toplam: 349.80 ₺")
        // Removing the hosting line leaves only the domain's 299.90.
        compose.onAllNodesWithText("Sil")[0].performClick()
        waitFor("Toplam: 299.90 ₺")
        assertEquals(listOf("deneme.net"), cart().map { it.domainName })
        type("Adres", "Deneme Mah. 5")
        type("Telefon", "05552223344")
        tap("Siparişi Tamamla")
        // Matches by substring because the order number changes between runs.
        waitFor("Siparişiniz oluşturuldu: #", substring = true)
        inStore {
            val order = orders.last()
            assertEquals(customerId to 299.9, order.userId to order.total)
            assertEquals("pending" to "Deneme Mah. 5", order.status to order.address)
            // Checkout also creates a pending record for the domain.
            assertEquals("pending", domains.single { it.domain == "deneme.net" }.status)
        }
        // The cart is empty after the order is created.
        assertEquals(emptyList<CartLine>(), cart())
    }
}
