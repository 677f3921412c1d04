/*
 * Walks the logged-in customer's account screens and checks each result both on screen and in
 * ShopStubServer's store. The screens are orders, projects, webmaster campaigns, showcase,
 * referrals and downloads. openAccount logs in, launches, opens "Hesabım" and waits for the
 * customer's name before following an optional link; openProject goes on into one project's
 * detail. Links the app opens are caught through startedIntent, and requests the app sends are
 * checked by counting records in the store.
 */
package com.landanex.dijital

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import com.landanex.dijital.stub.ShopStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CustomerAccountTest : CustomerTestBase() {

    /**
     * Waiting for the seeded customer's name shows the account data has loaded before any link is
     * tapped; a null link stops on the account screen.
     */
    private fun openAccount(link: String? = null) {
        startLoggedIn()
        tap("Hesabım")
        waitFor("Deniz Yılmaz")
        link?.let { tap(it) }
    }

    private fun openProject() {
        openAccount("Projelerim")
        tap("Kurumsal Site Projesi")
        // The version line appears only in the detail, so this waits until the project has loaded.
        waitFor("Sürüm: v1.2")
    }

    @Test
    fun accountListsOrdersAndProjectsAndOpensThem() {
        openAccount()
        node("Tamamlandı")
        tap("Projelerim")
        node("Geliştiriliyor")
        node("60%")
        // Inside the project row, the clickable without a label is its link button, which must
        // start an ACTION_VIEW for the site's address.
        click(unlabeled and hasAnyAncestor(hasText("Kurumsal Site Projesi")))
        assertEquals("https://ornek.com", startedIntent().dataString)
        tap("Kurumsal Site Projesi")
        node("Durum: Geliştiriliyor")
        node("Ana sayfadaki görseller değişsin.")
        // Requires the status text to sit beside this message, not merely somewhere on the screen.
        compose.onNode(hasText("İnceleniyor") and hasAnySibling(hasText("Ana sayfadaki görseller değişsin."))).assertExists()
    }

    @Test
    fun projectFileRequestAndPurchasedFileDownload() {
        openProject()
        // Keeps a reference to the store's object, so the check on purchased below sees any later
        // change to it.
        val file = inStore { projectFiles.first { it.name == "Masaüstü Yönetim Aracı" } }
        tap("Talep Et")
        waitFor("Talebiniz alındı; ödeme onaylanınca dosya açılacak.")
        inStore {
            // Requires exactly one purchase request for this file, so a doubled send fails; the
            // file stays unpurchased after the request.
            assertEquals(1, requests.count { it.type == "satin_alma" && it.fileId == file.id })
            assertFalse(file.purchased)
        }
        tap("İndir")
        val link = startedIntent().data!!
        // The link is the server's base URL plus a path whose last segment is a key into
        // downloadLinks.
        assertEquals(server.baseUrl + "/indir/" + link.lastPathSegment, link.toString())
        assertEquals("Yönetim Paneli (Mobil)", inStore { downloadLinks[link.lastPathSegment] })
    }

    @Test
    fun projectRequestIsSent() {
        openProject()
        // The form sits below the first screenful of the 891dp-high window set in AppTestBase's
        // Config, so it is scrolled into view first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Talebi Gönder"))
        tap("Talep Türü")
        tap("Hata Bildirimi")
        type("Mesajınız", "Giriş sayfası açılmıyor.")
        tap("Talebi Gönder")
        waitFor("Talebiniz gönderildi.")
        inStore { assertEquals(1, requests.count { it.type == "hata_bildirimi" && it.message == "Giriş sayfası açılmıyor." }) }
    }

    @Test
    fun webmasterCampaignsListDetailAndApply() {
        openAccount("Webmaster Paneli")
        node("Web Sitesi · 15.000 ₺")
        node("Logo Yarışması")
        // A draft campaign must not appear in the list.
        absent("Taslak Kampanya")
        tap("Mobil Uygulama İhalesi")
        // Before applying, the tender lists one seeded entry.
        waitFor("Katılımcılar (1)")
        node("Ayşe Kaya")
        type("Ad Soyad", "Deniz Yılmaz")
        type("E-Posta", ShopStubServer.CUSTOMER_EMAIL)
        type("Telefon", "05550000000")
        type("Teklif (₺)", "45000")
        type("Not", "Üç ayda teslim ederiz.")
        // Narrows the match to the clickable "Başvur", so any plain text with the same words is
        // not picked.
        click(hasText("Başvur") and hasClickAction())
        // The count rising to 2 shows the list was reloaded after the application.
        waitFor("Katılımcılar (2)")
        // The new entry's name, besides the field that still holds it.
        assertEquals(2, compose.onAllNodesWithText("Deniz Yılmaz").fetchSemanticsNodes().size)
        inStore {
            val tender = webmasterCampaigns.first { it.slug == "mobil-ihale" }
            val entry = entries.single { it.email == ShopStubServer.CUSTOMER_EMAIL }
            // Typed "45000" must arrive as the number 45000.0, tied to the tender's id and the
            // note.
            assertEquals(Triple(tender.id, 45000.0, "Üç ayda teslim ederiz."), Triple(entry.campaignId, entry.amount, entry.message))
        }
    }

    @Test
    fun showcaseListAndDetail() {
        openAccount("Vitrinim")
        node("Hukuk Bürosu Web Sitesi")
        tap("Kafe Zinciri Sipariş Sistemi")
        node("\"İşimiz hızlandı.\"")
        node("— Mert Aydın")
        // The detail replaces the list, so the other showcase item is gone.
        absent("Hukuk Bürosu Web Sitesi")
    }

    @Test
    fun referralShowsCodeTotalsAndReferrals() {
        openAccount("Tavsiye Programı")
        node("Kodunuz: DENIZ50")
        node("Bekleyen")
        node("Ödenen")
        // On the seeded data exactly two nodes show this amount.
        assertEquals(2, compose.onAllNodesWithText("50.0 ₺").fetchSemanticsNodes().size)
        node("Ayşe Kaya")
        node("Mehmet Demir")
    }

    @Test
    fun downloadsOpenTheFileLink() {
        openAccount("İndirdiklerim")
        node("Ön Muhasebe Programı")
        node("EXE indir (v2.1.0)", substring = true)
        tap("ZIP indir (v2.1.0)", substring = true)
        val link = startedIntent().data!!
        // The link of the tapped ZIP button must map to the zip file name in the store, so the EXE
        // and ZIP links differ.
        assertEquals("Ön Muhasebe Programı v2.1.0.zip", inStore { downloadLinks[link.lastPathSegment] })
    }
}
