/*
 * Declares the base class that every admin test shares, plus tests for the panel menu, dashboard,
 * customers, orders and domain orders. openAdmin logs in as admin and walks the same menu path a
 * user does. The other helpers wait for a match in the UI or the store, act on the first or last
 * match, and wait for idle, so each next step sees a settled screen.
 */
package com.landanex.dijital

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.landanex.dijital.stub.ShopStubStore
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/** Admin tests open the panel as a user does: admin login, "Hesabım", then "Yönetim Paneli". */
abstract class AdminTestBase : AppTestBase() {
    /**
     * lateinit: set by openAdmin, so calling back before openAdmin throws.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    protected fun openAdmin(row: String? = null) {
        loginAdmin()
        app = launch()
        tap("Hesabım")
        tap("Yönetim Paneli")
        // Without a row the test stays on the panel's menu.
        row?.let {
            waitFor("Panel")
            // Rows outside the viewport may not be composed, so the menu is scrolled to the row
            // before it is tapped.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(it))
            tap(it)
        }
    }

    protected fun back() {
        // Goes through the activity's back dispatcher, the same path as a system back press.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Polls the store until the predicate holds, because the app's requests finish in the
     * background.
     */
    protected fun waitStore(test: ShopStubStore.() -> Boolean) = waitUntil { inStore(test) }

    protected fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for a match, then clicks the first one in semantics order, so a matcher that fits
     * several nodes acts on that one.
     */
    protected fun click(matcher: SemanticsMatcher) {
        waitUntil { exists(matcher) }
        compose.onAllNodes(matcher).onFirst().performClick()
        compose.waitForIdle()
    }

    /** Taps the last node with [text]: a sheet's or menu's entry whose label also shows behind it. */
    protected fun tapLast(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onLast().performClick()
        compose.waitForIdle()
    }

    protected fun replace(label: String, value: String) {
        waitFor(label)
        field(label).performTextReplacement(value)
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator on any device locale, so 1234.5 becomes
     * "1234.50".
     */
    protected fun money(v: Double) = String.format(Locale.ROOT, "%.2f", v)
}

class AdminShopTest : AdminTestBase() {

    @Test
    fun menuRowsOpenTheirScreens() {
        openAdmin("Müşteriler")
        node("Ara (isim/e-posta)")
        waitFor("Deniz Yılmaz")
        back()
        tap("Lisanslar")
        waitFor("Ön Muhasebe Programı")
        back()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Ödeme & Fatura"))
        tap("Ödeme & Fatura")
        waitFor(inStore { billing.getValue("bank_iban") })
    }

    @Test
    fun dashboardShowsFiguresFromTheServer() {
        openAdmin("Panel")
        // Revenue counts only paid, shipped and completed orders; pending ones and any other
        // status are left out.
        val (total, pending, revenue) = inStore {
            Triple(orders.size, orders.count { it.status == "pending" }, orders.filter { it.status in setOf("paid", "shipped", "completed") }.sumOf { it.total })
        }
        val latest = inStore { orders.last().let { "Sipariş #${it.id} — ${user(it.userId).name}" } }
        waitFor("Toplam Sipariş")
        compose.onNode(hasText("$total") and hasAnySibling(hasText("Toplam Sipariş"))).assertExists()
        compose.onNode(hasText("$pending") and hasAnySibling(hasText("Bekleyen Sipariş"))).assertExists()
        // revenue is a Double, so the expected text is in its default form, such as "1500.0 ₺".
        compose.onNode(hasText("$revenue ₺") and hasAnySibling(hasText("Gelir"))).assertExists()
        tap(latest)
        waitFor("İşlem #", substring = true)
    }

    @Test
    fun customerSearchNarrowsListAndDetailShowsOrders() {
        openAdmin("Müşteriler")
        waitFor("Deniz Yılmaz")
        type("Ara (isim/e-posta)", "ayse")
        tap("Ara")
        waitUntil { exists(hasText("Ayşe Kaya")) && !exists(hasText("Deniz Yılmaz")) }
        val order = inStore { orders.single { user(it.userId).name == "Ayşe Kaya" } }
        tap("Ayşe Kaya")
        waitFor("Siparişler (1)")
        node("#${order.id} — ${money(order.total)} ₺ — ${order.status}")
        tap("Kapat")
        waitGone("Siparişler (1)")
    }

    @Test
    fun ordersFilterByStatusAndChangeStatus() {
        openAdmin("Siparişler")
        val (pending, done) = inStore { orders.first { it.status == "pending" } to orders.first { it.status == "completed" } }
        // An order row reads "İşlem #id - total TL", with the total in two decimals.
        val row = "İşlem #${pending.id} - ${money(pending.total)} TL"
        waitFor("İşlem #${done.id} - ", substring = true)
        tap("Beklemede")
        waitUntil { exists(hasText(row)) && !exists(hasText("İşlem #${done.id} - ", substring = true)) }
        tap(row)
        // tapLast picks the menu entry, because "Ödendi" also appears as a filter behind the menu.
        tapLast("Ödendi")
        waitStore { orders.first { it.id == pending.id }.status == "paid" }
        // The reload with the old filter must end first, or it may overwrite the next filter's list.
        waitUntil { !exists(hasText(row)) && !exists(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)) }
        tap("Ödendi")
        waitFor(row)
    }

    @Test
    fun domainOrderStatusChangeKeepsNotesAndShowsBadge() {
        // The notes are set in the store before the screen opens, so the check after the status
        // change shows they are kept.
        val reg = inStore { domains.first { it.domain == "ayse-kaya.net" }.also { it.notes = "Belgeler geldi." } }
        openAdmin("Domain Siparişleri")
        waitUntil { exists(hasText("ayse-kaya.net") and hasText("Beklemede")) }
        tap("ayse-kaya.net")
        tapLast("Başarısız")
        waitStore { reg.status == "failed" }
        assertEquals("Belgeler geldi.", inStore { reg.notes })
        waitUntil { exists(hasText("ayse-kaya.net") and hasText("Başarısız")) }
    }
}
