/*
 * Each test opens one admin screen, drives it through dialogs, filters or selectors, and checks
 * the result both in the store and on screen. Objects read from the store stay live, so checks
 * such as request.status see changes the app makes later. Dialog fields without a usable label are
 * found by their position among the text inputs under the dialog.
 */
package com.landanex.dijital

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Projects, webmaster campaigns, referral codes and live chat of the admin panel. Their dialogs hold
 * text fields, which never get idle under Robolectric in windows wider than 320dp (its issue 8460).
 */
@Config(qualifiers = "w320dp-h891dp")
class AdminProjectsTest : AdminTestBase() {
    /**
     * Limits a matcher to nodes inside an open dialog, so list content behind the dialog is not
     * matched.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    @Test
    fun projectSearchAndAssignToUserByNameAndEmail() {
        openAdmin("Projeler")
        waitFor("Stok Takip Uygulaması")
        // Opens the assignment dialog, whose fields are taken below in the order search, name,
        // email.
        click(unlabeled)
        val fields = compose.onAllNodes(hasSetTextAction() and inDialog)
        fields[0].performTextInput("Stok")
        // Runs the search typed into the first field.
        click(unlabeled and inDialog)
        // Waits until the search "Stok" narrows the dialog to exactly one selectable project.
        waitUntil { compose.onAllNodes(isSelectable() and inDialog).fetchSemanticsNodes().size == 1 }
        click(isSelectable() and inDialog)
        fields[1].performTextInput("Ayşe Kaya")
        fields[2].performTextInput("ayse@landanex.test")
        // The last clickable node in the dialog is taken as its confirm button.
        compose.onAllNodes(hasClickAction() and inDialog).onLast().performClick()
        // The project must end up owned by the user whose name and email were typed.
        waitStore { projects.first { it.name == "Stok Takip Uygulaması" }.userId == users.first { it.name == "Ayşe Kaya" }.id }
    }

    @Test
    fun projectDetailRepliesToRequestAndSaves() {
        val request = inStore { requests.first { it.message == "Ana sayfadaki görseller değişsin." } }
        val project = inStore { projects.first { it.id == request.projectId } }
        openAdmin("Projeler")
        tap(project.name)
        waitFor("Müşteri: Deniz Yılmaz (musteri@landanex.test)")
        tap(request.message)
        // Opens the status choice, which shows the current İnceleniyor, so the next tap can pick
        // Tamamlandı (stored as "tamamlandi").
        click(hasText("İnceleniyor") and inDialog)
        tap("Tamamlandı")
        field("Yanıt").performTextInput("Görseller yenilendi.")
        tap("Tamam")
        waitStore { request.status == "tamamlandi" && request.adminReply == "Görseller yenilendi." }
        // The request dialog's "Talep" text goes away once the reply is saved, and the list then
        // shows the new status.
        waitGone("Talep")
        waitFor("Tamamlandı")
        field("Proje URL").performTextReplacement("https://yeni.ornek.com")
        field("Versiyon").performTextReplacement("2.0")
        tap("Geliştiriliyor")
        tap("Teslim Edildi")
        tap("Kaydet")
        waitFor("Kaydedildi.")
        // The Teslim Edildi label is stored as "teslim_edildi".
        waitStore { project.status == "teslim_edildi" }
        assertEquals("https://yeni.ornek.com" to "2.0", inStore { project.projectUrl to project.version })
    }

    @Test
    fun webmasterCampaignCreateAndEdit() {
        openAdmin("Webmaster Kampanyaları")
        waitFor("Taslak Kampanya")
        tapIcon("Yeni Kampanya")
        type("Başlık", "Yeni İhale")
        type("Açıklama", "Teklif bekleniyor.")
        // The type and status selectors are labelled with their current value; tapping one opens
        // its choices.
        tap("Tür: kampanya")
        tap("ihale")
        tap("Durum: taslak")
        tap("aktif")
        tap("Kaydet")
        waitFor("ihale · aktif · 0 teklif")
        inStore {
            val c = webmasterCampaigns.single { it.title == "Yeni İhale" }
            assertEquals(listOf("Teklif bekleniyor.", "ihale", "aktif"), listOf(c.description, c.type, c.status))
        }
        val draft = inStore { webmasterCampaigns.first { it.title == "Taslak Kampanya" } }
        // Edit buttons are picked by the draft's index in the store list, which assumes the screen
        // lists campaigns in store order.
        compose.onAllNodesWithContentDescription("Düzenle")[inStore { webmasterCampaigns.indexOf(draft) }].performClick()
        waitFor("Kampanyayı Düzenle")
        field("Başlık").performTextReplacement("Güz Kampanyası")
        tap("Durum: taslak")
        tap("aktif")
        tap("Kaydet")
        waitStore { draft.title == "Güz Kampanyası" && draft.status == "aktif" }
        waitGone("Kampanyayı Düzenle")
        node("Güz Kampanyası")
    }

    @Test
    fun webmasterCampaignDetailShowsEntriesAndChangesEntryStatus() {
        val entry = inStore { entries.first { it.name == "Ayşe Kaya" } }
        openAdmin("Webmaster Kampanyaları")
        tap(inStore { webmasterCampaigns.first { it.id == entry.campaignId }.title })
        waitFor(entry.name)
        // An entry row shows the phone followed by the bid amount in lira.
        node("${entry.phone} · Teklif: 42000 ₺")
        tap("bekliyor")
        tap("kazandi")
        waitStore { entry.status == "kazandi" }
        // The old status label is gone once the entry becomes kazandi.
        waitGone("bekliyor")
        node("kazandi")
    }

    @Test
    fun referralCodeCreateAndDetailWithUses() {
        openAdmin("Referans Kodları")
        waitFor("DENIZ50")
        tapIcon("Üret")
        // An empty code would be generated, so a fixed code is given to make the new row findable.
        type("Kod (boşsa otomatik)", "YENI20")
        field("Max Kullanım").performTextReplacement("5")
        tap("Üret")
        // The row summary shows uses/max and status; a new code with max 5 reads 0/5 and aktif.
        waitFor("Kullanım: 0/5  Durum: aktif")
        assertEquals(5, inStore { referralCodes.single { it.code == "YENI20" }.maxUses })
        tap("DENIZ50")
        waitFor("Mehmet Demir")
        node("2024-04-02 09:40:00")
        node("Ayşe Kaya")
    }

    @Test
    fun liveChatFilterNarrowsSessions() {
        openAdmin("Canlı Sohbet")
        waitFor("Deniz Yılmaz")
        node("Ziyaretçi Can")
        tap("Beklemede")
        // The Beklemede filter keeps only waiting sessions, so Deniz Yılmaz drops out while
        // Ziyaretçi Can stays.
        waitUntil { exists(hasText("Ziyaretçi Can")) && !exists(hasText("Deniz Yılmaz")) }
        tap("Kapalı")
        // The empty-state text appears when no session matches the Kapalı filter.
        waitFor("Bu filtreye uyan sohbet yok.")
    }

    @Test
    fun liveChatDetailQuickReplySendsAndStatusChanges() {
        val session = inStore { chatSessions.first { it.userId == users.first { u -> u.name == "Deniz Yılmaz" }.id } }
        val reply = inStore { quickReplies.first { it.title == "Bekleme" }.message }
        openAdmin("Canlı Sohbet")
        tap("Deniz Yılmaz")
        waitFor("Merhaba, hosting paketim hakkında bilgi alabilir miyim?")
        tap("Bekleme")
        // Tapping a quick reply fills the input field with its message, which is then sent
        // unchanged.
        field(reply).assertExists()
        tapIcon("Gönder")
        waitStore { chatMessages.any { it.sessionId == session.id && it.senderRole == "admin" && it.message == reply } }
        // The placeholder comes back once the input is cleared after sending.
        waitFor("Yanıt yazın...")
        waitFor(reply)
        tap("Açık")
        tap("Kapalı")
        waitStore { session.status == "kapali" }
    }
}
