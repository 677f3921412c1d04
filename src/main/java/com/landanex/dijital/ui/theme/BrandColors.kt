/*
 * Defines five fixed colour palettes for the app's themes and picks one for a given AppTheme
 * value. Each palette is a BrandPalette built once inside this object, so every caller shares the
 * same instances. Only Koyu sets isDark; the other four keep the default false. The field names
 * are colour slots rather than literal hues: Turkiye puts red in navy and white in gold, and Koyu
 * puts a light gold in blueBright.
 */
package com.landanex.dijital.ui.theme

import androidx.compose.ui.graphics.Color
import com.landanex.dijital.state.AppTheme

/** Tüm bilinen temaların paletlerini tutan nesne. */
object BrandColors {

    // ── Türkiye ──
    val Turkiye = BrandPalette(
        navy        = Color(0xFFE30A17),
        blueDeep    = Color(0xFFA80E17),
        blueBright  = Color(0xFFE30A17),
        gold        = Color(0xFFFFFFFF),
        goldLight   = Color(0xFFFFE8E8),
        goldPale    = Color(0xFFFDEBEC),
        success     = Color(0xFF1F7A4D),
        bg          = Color(0xFFFBF7F7),   // page bg
        card        = Color(0xFFFFFFFF),
        text        = Color(0xFF1A1414),
        textMuted   = Color(0xFF6B5A5A)
    )

    // ── Lacivert × Altın ──
    val LacivertAltin = BrandPalette(
        navy        = Color(0xFF0A1628),
        blueDeep    = Color(0xFF12233A),
        blueBright  = Color(0xFF1E3A5F),
        gold        = Color(0xFFB5904A),
        goldLight   = Color(0xFFD8BD85),
        goldPale    = Color(0xFFF4ECD9),
        success     = Color(0xFF1F7A4D),
        bg          = Color(0xFFF7F5F0),
        card        = Color(0xFFFFFFFF),
        text        = Color(0xFF191C22),
        textMuted   = Color(0xFF5C6472)
    )

    // ── Zümrüt × Altın ──
    val Zumrut = BrandPalette(
        navy        = Color(0xFF0B3D2E),
        blueDeep    = Color(0xFF0F5C44),
        blueBright  = Color(0xFF189D6F),
        gold        = Color(0xFFC9A227),
        goldLight   = Color(0xFFE6CF7A),
        goldPale    = Color(0xFFF3ECD2),
        success     = Color(0xFF1F7A4D),
        bg          = Color(0xFFF6F8F4),
        card        = Color(0xFFFFFFFF),
        text        = Color(0xFF16241C),
        textMuted   = Color(0xFF5C6F64)
    )

    // ── Okyanus ──
    val Okyanus = BrandPalette(
        navy        = Color(0xFF0A3A5C),
        blueDeep    = Color(0xFF0E4D78),
        blueBright  = Color(0xFF1479B3),
        gold        = Color(0xFF4FC3D9),
        goldLight   = Color(0xFFA9E4EF),
        goldPale    = Color(0xFFE3F6F9),
        success     = Color(0xFF1F7A4D),
        bg          = Color(0xFFF3F9FB),
        card        = Color(0xFFFFFFFF),
        text        = Color(0xFF12232D),
        textMuted   = Color(0xFF566B76)
    )

    // ── Koyu (gece) — arka plan koyu, yazı açık ──
    val Koyu = BrandPalette(
        navy        = Color(0xFF0B0E14),
        blueDeep    = Color(0xFF141922),
        blueBright  = Color(0xFFD8BD85),
        gold        = Color(0xFFD8BD85),
        goldLight   = Color(0xFFEDDCB5),
        goldPale    = Color(0xFF23272F),
        success     = Color(0xFF5CBF85),
        bg          = Color(0xFF12151B),
        card        = Color(0xFF1A1E26),
        text        = Color(0xFFEEF0F3),
        textMuted   = Color(0xFF9AA4B2),
        isDark      = true
    )

    /**
     * This when has no else branch, so it must cover every AppTheme value. Adding a theme to
     * AppTheme stops compilation here until a palette is mapped to it. Each call returns the
     * shared palette object, so calling forTheme(AppTheme.ZUMRUT) twice gives the same Zumrut
     * instance both times.
     */
    fun forTheme(theme: AppTheme): BrandPalette = when (theme) {
        AppTheme.TURKIYE       -> Turkiye
        AppTheme.LACIVERT_ALTIN-> LacivertAltin
        AppTheme.ZUMRUT        -> Zumrut
        AppTheme.OKYANUS       -> Okyanus
        // KOYU is the only mapping whose palette reports isDark = true. It pairs a dark bg and
        // card with light text, so callers that check isDark see true for this theme alone.
        AppTheme.KOYU          -> Koyu
    }
}
