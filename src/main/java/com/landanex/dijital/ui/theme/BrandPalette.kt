package com.landanex.dijital.ui.theme

import androidx.compose.ui.graphics.Color

/** Bir temanın tüm renk seti. */
data class BrandPalette(
    val navy: Color,
    val blueDeep: Color,
    val blueBright: Color,
    val gold: Color,
    val goldLight: Color,
    val goldPale: Color,
    val success: Color,
    val bg: Color,           // sayfa arka planı
    val card: Color,         // card bg
    val text: Color,
    val textMuted: Color,
    val isDark: Boolean = false
)
