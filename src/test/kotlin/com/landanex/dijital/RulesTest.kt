/*
 * Plain JVM tests of two pure functions, run without the Android runner. AppTheme.fromId maps a
 * saved id back to its theme and falls back to TURKIYE for unknown or null ids. formatPrice adds a
 * suffix chosen by billing_period.
 */
package com.landanex.dijital

import com.landanex.dijital.state.AppTheme
import com.landanex.dijital.ui.components.formatPrice
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pure rules: the saved theme id's fallback and the price's billing-period suffix. */
class RulesTest {

    @Test
    fun themeFromIdFallsBackToTurkiye() {
        assertEquals(AppTheme.OKYANUS, AppTheme.fromId("okyanus"))
        assertEquals(AppTheme.TURKIYE, AppTheme.fromId("eski-tema"))
        assertEquals(AppTheme.TURKIYE, AppTheme.fromId(null))
    }

    @Test
    fun formatPriceSuffixFollowsBillingPeriod() {
        // The price is stored as the string "49.9", and billing_period is added only when given,
        // so null tests a missing key.
        fun price(period: String?) =
            formatPrice(JSONObject().put("price", "49.9").apply { if (period != null) put("billing_period", period) })
        // 49.9 with two decimals gives 49.90. Any period other than monthly or yearly, including
        // "weekly" and a missing one, gets the one-time suffix.
        val amount = "%.2f".format(49.9) // the default locale's decimal mark
        assertEquals("$amount ₺/ay", price("monthly"))
        assertEquals("$amount ₺/yıl", price("yearly"))
        assertEquals("$amount ₺ (tek seferlik)", price("one_time"))
        assertEquals("$amount ₺ (tek seferlik)", price("weekly"))
        assertEquals("$amount ₺ (tek seferlik)", price(null))
    }
}
