/*
 * Lists the selectable themes, each with a stored id and a display label.
 */
package com.landanex.dijital.state

enum class AppTheme(val id: String, val label: String) {
    TURKIYE("turkiye", "Türkiye"),
    LACIVERT_ALTIN("lacivert-altin", "Lacivert & Altın"),
    ZUMRUT("zumrut", "Zümrüt Yeşili"),
    OKYANUS("okyanus", "Okyanus Mavisi"),
    KOYU("koyu", "Koyu Mod");

    companion object {
        /**
         * An unknown or null id falls back to TURKIYE.
         */
        fun fromId(id: String?): AppTheme = entries.firstOrNull { it.id == id } ?: TURKIYE
    }
}
