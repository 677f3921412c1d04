/*
 * Builds the app's Material theme from the brand palette chosen for an AppTheme. It also provides
 * that palette through LocalBrandPalette, so composables can read brand colours that have no
 * Material slot. The scheme starts from Material's dark or light defaults and overrides only the
 * listed slots; every other slot keeps its default.
 */
package com.landanex.dijital.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import com.landanex.dijital.state.AppTheme

/** O an seçili temanın paleti. */
val LocalBrandPalette = staticCompositionLocalOf { BrandColors.Turkiye }

@Composable
fun LandaNexTheme(theme: AppTheme, content: @Composable () -> Unit) {
    val p = BrandColors.forTheme(theme)
    // blueBright is the accent in every palette (gold in the dark one), so it serves as primary.
    val scheme = (if (p.isDark) darkColorScheme() else lightColorScheme()).copy(
        primary = p.blueBright, onPrimary = p.card, secondaryContainer = p.goldPale, onSecondaryContainer = p.text,
        primaryContainer = p.goldPale, onPrimaryContainer = p.blueBright, surfaceContainer = p.card, surfaceContainerHighest = p.card,
        background = p.bg, onBackground = p.text, surface = p.bg, onSurface = p.text, onSurfaceVariant = p.textMuted
    )
    // The palette and the scheme are provided together, so content reads matching values from
    // both. LocalBrandPalette's Turkiye default applies only outside this function.
    CompositionLocalProvider(LocalBrandPalette provides p) { MaterialTheme(colorScheme = scheme, content = content) }
}
