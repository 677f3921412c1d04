/*
 * Tests the theme picker and the account tab's login flows, checking colours on the drawn window.
 * NATIVE graphics is what lets pixels be read. fabColor renders the decor view to a bitmap and
 * samples the theme FAB, and tapTopBarAction finds the unlabelled top-bar action by its position.
 * Login state is checked in both the app's preferences and the stub's token map after the UI has
 * settled.
 */
package com.landanex.dijital

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.landanex.dijital.state.AppTheme
import com.landanex.dijital.stub.CartLine
import com.landanex.dijital.stub.ShopStubServer
import com.landanex.dijital.ui.theme.BrandColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The theme palette and the account tab's login and logout, with the rules they rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeAndLoginTest : AppTestBase() {

    /** The palette FAB's container colour, as drawn (the scheme's primaryContainer, the palette's goldPale). */
    private fun fabColor(scenario: ActivityScenario<MainActivity>): Int {
        // The bounds are in window coordinates, matching pixel positions in the decor view's
        // bitmap.
        val fab = compose.onNodeWithContentDescription("Tema").fetchSemanticsNode().boundsInWindow
        // Set inside the onActivity block, which draws on the main thread, then returned.
        var argb = 0
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples one seventh of the width in from the left edge, at mid height; for a 140 px
            // wide FAB that is 20 px in.
            argb = bitmap.getPixel((fab.left + fab.width / 7).toInt(), fab.center.y.toInt())
        }
        return argb
    }

    private fun clickables() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()

    /** Taps the top bar's unlabelled action (account logout, category cart): the topmost clickable. */
    private fun tapTopBarAction() {
        // Both queries use hasClickAction, so the index of the node with the smallest top lines up
        // with onAllNodes; minBy throws when nothing is clickable.
        val i = clickables().withIndex().minBy { it.value.boundsInRoot.top }.index
        compose.onAllNodes(hasClickAction())[i].performClick()
        compose.waitForIdle()
    }

    private fun customer() = synchronized(store) { store.users.first { it.email == ShopStubServer.CUSTOMER_EMAIL } }

    @Test
    fun themeSwatchRestylesAtOnceAndSurvivesRestart() {
        val scenario = launch()
        waitFor("Hizmet Kategorileri")
        assertEquals(BrandColors.Turkiye.goldPale.toArgb(), fabColor(scenario))
        // The semantics ids from before the picker opens let the new clickables be told apart as
        // swatches.
        val before = clickables().map { it.id }.toSet()
        tapIcon("Tema")
        // Sorted left to right and indexed by AppTheme ordinal, so the swatch row must follow the
        // entry order.
        val swatches = clickables().filter { it.id !in before }.sortedBy { it.boundsInRoot.left }
        assertEquals(AppTheme.entries.size, swatches.size)
        val koyu = swatches[AppTheme.KOYU.ordinal].id
        // Matching by semantics id clicks exactly that swatch.
        compose.onNode(SemanticsMatcher("swatch") { it.id == koyu }).performClick()
        compose.waitForIdle()

        assertEquals(BrandColors.Koyu.goldPale.toArgb(), fabColor(scenario))
        // Saved as the theme's id, which AppTheme.fromId maps back, as RulesTest shows.
        assertEquals(AppTheme.KOYU.id, prefs.getString("app_theme", null))
        // recreate rebuilds the activity, so the same colour afterwards shows the theme was read
        // back from preferences.
        scenario.recreate()
        waitFor("Hizmet Kategorileri")
        assertEquals(BrandColors.Koyu.goldPale.toArgb(), fabColor(scenario))
    }

    @Test
    fun loginThroughAccountTabThenLogout() {
        launch()
        tap("Hesabım")
        type("E-posta", ShopStubServer.CUSTOMER_EMAIL)
        type("Şifre", ShopStubServer.CUSTOMER_PASSWORD)
        tap("Giriş Yap")
        waitFor(customer().name)
        val token = prefs.getString("api_token", null)!!
        assertEquals(customer().id, synchronized(store) { store.tokens[token] })

        // On the account screen the topmost clickable is the logout action.
        tapTopBarAction()
        waitFor("Giriş Yap")
        assertNull(prefs.getString("api_token", null))
        // Here the server received the logout, so the stub dropped the token too.
        assertFalse(synchronized(store) { token in store.tokens })
    }

    @Test
    fun refusedLoginShowsServerMessageAndStoresNothing() {
        launch()
        tap("Hesabım")
        type("E-posta", ShopStubServer.CUSTOMER_EMAIL)
        type("Şifre", "yanlis-sifre")
        tap("Giriş Yap")
        waitFor("E-posta veya şifre hatalı.")
        assertNull(prefs.getString("api_token", null))
        // A refused login leaves the stub with no token at all.
        assertTrue(synchronized(store) { store.tokens.isEmpty() })
    }

    @Test
    fun loggedOutAddGoesToLoginAndNothingReachesCart() {
        launch()
        tap("Hosting")
        // tapIcon clicks the first add-to-cart icon on the hosting tab.
        tapIcon("Sepete ekle")
        waitFor("Giriş Yap")
        waitFor("E-posta")
        // all also holds when no cart exists.
        assertTrue(synchronized(store) { store.carts.values.all { it.isEmpty() } })
    }

    @Test
    fun cartRefusesBlankAddressAndCreatesNoOrder() {
        loginCustomer()
        // Seeds one cart line and records the order count, both while holding the lock.
        val orders = synchronized(store) {
            val p = store.products.first { it.name == "Profesyonel Hosting" }
            store.carts[customer().id] = mutableListOf(CartLine("p${p.id}", p.id, p.name, p.price, 1, null))
            store.orders.size
        }
        launch()
        tap("Hosting")
        waitFor("Profesyonel Hosting")
        // On the category screen the topmost clickable opens the cart.
        tapTopBarAction()
        waitFor("Toplam: ", substring = true)
        // An address of spaces only must count as missing.
        type("Adres", "   ")
        type("Telefon", "05551234567")
        tap("Siparişi Tamamla")
        waitFor("Adres ve telefon zorunludur.")
        synchronized(store) {
            assertEquals(orders, store.orders.size)
            // The refused checkout leaves the seeded line in the cart.
            assertEquals(1, store.carts[customer().id]!!.size)
        }
    }
}
