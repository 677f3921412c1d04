/*
 * UI tests for the admin licence, coupon, campaign and page screens, run under Robolectric against
 * ShopStubStore. Each test opens a screen through openAdmin and drives its dialogs with the base
 * class helpers. It then checks both the store (waitStore, inStore) and what the list shows, so a
 * change must reach the server and come back on screen. Steps within a test depend on each other,
 * because later steps find rows that earlier steps created or changed.
 */
package com.landanex.dijital

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Test
import org.robolectric.annotation.Config

// Wider than 320dp, a Compose text field in a dialog never gets idle under Robolectric
// (robolectric/robolectric#8460), and every job here types into a dialog.
@Config(qualifiers = "w320dp-h891dp")
class AdminCatalogTest : AdminTestBase() {

    /**
     * Matches only switches inside an open dialog, so the list rows' own switches behind the
     * dialog are never hit.
     */
    private val dialogSwitch = isToggleable() and hasAnyAncestor(isDialog())

    @Test
    fun licencesCreateDetailResetRevoke() {
        openAdmin("Lisanslar")
        // The first active licence in the seed data. The detail step below expects it to have
        // exactly one activation.
        val seeded = inStore { licenses.first { it.status == "active" } }
        waitFor(seeded.productName)
        // The row's centre may fall on its trailing buttons at this width: tap its text side.
        compose.onAllNodesWithText(seeded.productName).onFirst().performTouchInput { click(percentOffset(0.2f, 0.5f)) }
        waitFor("Aktivasyonlar (1)")
        node("Ofis Bilgisayarı — 2024-06-02 09:15:00")
        tap("Kapat")

        // This opens the new licence dialog, whose title the next line waits for.
        click(unlabeled)
        waitFor("Yeni Lisans")
        type("Ürün Adı", "Stok Programı")
        type("Müşteri E-postası", "ayse@landanex.test")
        replace("Maks. Aktivasyon", "5")
        // Together with the next tap, this changes the type from Web to Masaüstü, which the store
        // check expects as "desktop".
        tap("Web")
        tap("Masaüstü")
        tap("Oluştur")
        waitFor("Lisans oluşturuldu.")
        waitStore { licenses.any { it.productName == "Stok Programı" && it.customerEmail == "ayse@landanex.test" && it.type == "desktop" && it.maxActivations == 5 } }
        // The row summary reads email • activations/max • status, so a new licence with 5 allowed
        // shows 0/5 active.
        waitFor("ayse@landanex.test • 0/5 • active")

        // Resetting removes the seeded licence's activations, so its count drops to 0 in both the
        // store and the row.
        click(hasText("Sıfırla") and hasAnyAncestor(hasText(seeded.productName)))
        waitStore { activations.none { it.licenseId == seeded.id } }
        waitFor("${seeded.customerEmail} • 0/${seeded.maxActivations} • active")

        // The row's İptal button revokes the licence; its summary then ends in revoked.
        click(hasText("İptal") and hasAnyAncestor(hasText("Stok Programı")))
        waitStore { licenses.first { it.productName == "Stok Programı" }.status == "revoked" }
        waitFor("ayse@landanex.test • 0/5 • revoked")

        // A licence gone from the server: the refusal is shown, not a success.
        inStore { licenses.removeAll { it.id == seeded.id } }
        click(hasText("Sıfırla") and hasAnyAncestor(hasText(seeded.productName)))
        // It waits for the earlier snackbars, which time out on the compose clock.
        waitUntil { compose.mainClock.advanceTimeBy(4_000); exists(hasText("Lisans bulunamadı.")) }
    }

    @Test
    fun couponsCreateEditToggleDelete() {
        openAdmin("Kuponlar")
        tapIcon("Yeni kupon")
        waitFor("Yeni Kupon")
        // A refused save keeps the dialog and what was typed, and says why.
        type("İndirim Değeri", "20")
        tap("Kaydet")
        waitFor("Kupon kodu zorunludur.")
        // Typed in lowercase; the store check expects it kept as BAHAR20.
        type("Kupon Kodu (büyük harf)", "bahar20")
        replace("Min. Sipariş Tutarı (₺)", "100")
        tap("Kaydet")
        waitStore { coupons.any { it.code == "BAHAR20" && it.discountType == "percent" && it.discountValue == 20.0 && it.minOrderAmount == 100.0 && it.isActive == 1 } }
        waitFor("BAHAR20")

        click(hasContentDescription("Düzenle") and hasAnyAncestor(hasText("BAHAR20")))
        waitFor("Kuponu Düzenle")
        replace("İndirim Değeri", "25")
        // Together with the next tap, this switches the discount from percent to fixed, which the
        // store check expects as "fixed".
        tap("Yüzde (%)")
        tap("Sabit Tutar (₺)")
        tap("Kaydet")
        waitStore { coupons.single { it.code == "BAHAR20" }.let { it.discountType == "fixed" && it.discountValue == 25.0 } }
        waitFor("İndirim: 25.0 ₺", substring = true)

        // YAZ50 starts inactive, since the first click matches its switch only while it is off.
        val yaz = isToggleable() and hasAnyAncestor(hasText("YAZ50"))
        click(yaz and isOff())
        waitStore { coupons.single { it.code == "YAZ50" }.isActive == 1 }
        click(yaz and isOn())
        waitStore { coupons.single { it.code == "YAZ50" }.isActive == 0 }
        // The store is already off here; this waits for the switch on screen to agree.
        waitUntil { exists(yaz and isOff()) }

        click(hasContentDescription("Sil") and hasAnyAncestor(hasText("BAHAR20")))
        waitStore { coupons.none { it.code == "BAHAR20" } }
        waitGone("BAHAR20")
    }

    @Test
    fun campaignsCreateEditDelete() {
        openAdmin("Kampanyalar")
        tapIcon("Yeni")
        waitFor("Yeni Kampanya")
        type("Ad", "Bahar Kampanyası")
        replace("Bütçe", "2500")
        tap("Kaydet")
        waitStore { campaigns.any { it.name == "Bahar Kampanyası" && it.budget == 2500.0 && it.isActive == 1 } }
        // The budget is shown with two decimals and the status, so 2500 becomes "Bütçe: 2500.00 ·
        // Aktif".
        waitUntil { exists(hasText("Bahar Kampanyası") and hasText("Bütçe: 2500.00 · Aktif")) }

        tap("Bahar Kampanyası")
        waitFor("Kampanyayı Düzenle")
        replace("Ad", "Bahar Fırsatı")
        // The campaign was saved active, so one flip of the dialog switch makes it inactive
        // (Pasif).
        click(dialogSwitch)
        tap("Kaydet")
        waitStore { campaigns.any { it.name == "Bahar Fırsatı" && it.isActive == 0 } }
        waitUntil { exists(hasText("Bahar Fırsatı") and hasText("Bütçe: 2500.00 · Pasif")) }

        click(hasContentDescription("Sil") and hasAnyAncestor(hasText("Bahar Fırsatı")))
        waitStore { campaigns.none { it.name == "Bahar Fırsatı" } }
        waitGone("Bahar Fırsatı")
    }

    @Test
    fun pagesCreateEditDelete() {
        openAdmin("Sayfalar")
        waitFor("Hakkımızda")
        click(unlabeled)
        waitFor("Yeni Sayfa")
        // The page dialog's fields are found by position, in the order title, slug, content.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Kampanya Koşulları")
        fields[1].performTextInput("kosullar")
        fields[2].performTextInput("Koşullar metni")
        // A single flip leaves the new page unpublished, as the store check (isPublished 0, shown
        // as Taslak) expects.
        click(dialogSwitch)
        confirmDialog()
        waitStore { pages.any { it.title == "Kampanya Koşulları" && it.slug == "kosullar" && it.content == "Koşullar metni" && it.isPublished == 0 } }
        waitUntil { exists(hasText("Kampanya Koşulları") and hasText("/kosullar · Taslak")) }

        tap("Kampanya Koşulları")
        waitFor("Sayfayı Düzenle")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Kullanım Koşulları")
        click(dialogSwitch)
        confirmDialog()
        waitStore { pages.any { it.title == "Kullanım Koşulları" && it.slug == "kosullar" && it.isPublished == 1 } }
        waitUntil { exists(hasText("Kullanım Koşulları") and hasText("/kosullar · Yayında")) }

        click(hasContentDescription("Sil") and hasAnyAncestor(hasText("Kullanım Koşulları")))
        waitStore { pages.none { it.slug == "kosullar" } }
        waitGone("Kullanım Koşulları")
    }

    // The pages dialog's buttons have no label; the confirm button comes after the dismiss one.
    private fun confirmDialog() {
        // onLast picks the confirm button. waitForIdle lets the dialog close and the save start
        // before the test goes on.
        compose.onAllNodes(unlabeled and hasAnyAncestor(isDialog())).onLast().performClick()
        compose.waitForIdle()
    }
}
