/*
 * Holds the chosen theme as Compose state and saves its id in shared preferences, restoring it
 * when constructed.
 */
package com.landanex.dijital.state

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ThemeManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("landanex_prefs", Context.MODE_PRIVATE)

    var current by mutableStateOf(AppTheme.fromId(prefs.getString("app_theme", null)))
        private set

    fun select(theme: AppTheme) {
        current = theme
        // apply() writes to disk asynchronously, after current has already changed.
        prefs.edit().putString("app_theme", theme.id).apply()
    }
}
