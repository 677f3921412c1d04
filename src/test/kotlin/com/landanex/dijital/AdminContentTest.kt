/*
 * Each test reads the seed values from the store first, so its expectations follow the seed rather
 * than fixed strings. It then changes one thing through the UI and checks that the store holds the
 * old values plus that one change.
 */
package com.landanex.dijital

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.landanex.dijital.stub.AuditLog
import org.junit.Assert.assertEquals
import org.junit.Test

/** SEO, home layout, audit log and payment settings of the admin panel. */
class AdminContentTest : AdminTestBase() {

    @Test
    fun seoLoadsStoredValuesAndSaves() {
        // A copy taken before the screen opens, so the later comparison is against the values that
        // were there at the start.
        val before = inStore { seo.toMap() }
        openAdmin("SEO")
        waitFor(before.getValue("site_name"))
        field("Site adı").assert(hasText(before.getValue("site_name")))
        field("Google Analytics ID").assert(hasText(before.getValue("google_analytics_id")))
        field("Twitter (@handle)").performTextReplacement("@yenihesap")
        tap("Kaydet")
        waitFor("SEO ayarları kaydedildi.")
        // Comparing whole maps shows that only twitter_handle changed and every other key was
        // saved back unchanged.
        assertEquals(before + ("twitter_handle" to "@yenihesap"), inStore { seo.toMap() })
    }

    @Test
    fun layoutLoadsOrderAndVisibilityAndSaves() {
        // Assumes switches appear in sort_order order, so a key's index in this sorted list is
        // also its switch's index.
        val keys = inStore { layout.sortedBy { it.sortOrder }.map { it.key } }
        val contactOrder = inStore { layout.first { it.key == "contact" }.sortOrder }
        openAdmin("Anasayfa Düzeni")
        waitFor("Vaka Çalışmaları")
        compose.onAllNodes(isToggleable())[keys.indexOf("showcase")].assertIsOff().performClick()
        // Finds the contact section's order field by the number it currently shows, then sets it
        // to 0.
        field("$contactOrder").performTextReplacement("0")
        tap("Kaydet")
        waitFor("Anasayfa düzeni kaydedildi.")
        inStore {
            assertEquals(true, layout.first { it.key == "showcase" }.isVisible)
            assertEquals(0, layout.first { it.key == "contact" }.sortOrder)
        }
    }

    @Test
    fun auditLogListsEntriesAndFiltersByAction() {
        // Adds an entry with another action, so the filter has one entry to keep and others to
        // drop.
        inStore { auditLogs += AuditLog(nextId(), "coupon.delete", "Site Yöneticisi", "YAZ50 silindi.") }
        openAdmin("Denetim Kaydı")
        waitFor("Site Yöneticisi — SEO ayarları kaydedildi.")
        node("Site Yöneticisi — YAZ50 silindi.")
        type("İşlem", "coupon.delete")
        tap("Filtrele")
        waitGone("Site Yöneticisi — SEO ayarları kaydedildi.")
        node("Site Yöneticisi — YAZ50 silindi.")
        // Actions are shown as row headlines, so no "seo.save" text means no SEO entry is left
        // after filtering.
        compose.onAllNodesWithText("seo.save").assertCountEquals(0)
    }

    @Test
    fun paymentSettingsLoadAndSave() {
        val before = inStore { billing.toMap() }
        openAdmin("Ödeme & Fatura")
        waitFor(before.getValue("bank_iban"))
        field("Vergi Numarası").assert(hasText(before.getValue("invoice_tax_number")))
        field("IBAN").performTextReplacement("TR99 1111 2222")
        // The save button lies below the visible area at this size, so it is scrolled into view
        // before the click.
        node("Kaydet").performScrollTo().performClick()
        waitFor("Ödeme & fatura ayarları kaydedildi.")
        assertEquals(before + ("bank_iban" to "TR99 1111 2222"), inStore { billing.toMap() })
    }
}
