package com.landanex.dijital

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.landanex.dijital.network.ApiClient
import com.landanex.dijital.state.AppState
import com.landanex.dijital.state.ThemeManager
import com.landanex.dijital.ui.theme.LandaNexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // These objects are created on every onCreate and are not remembered, so a recreated
        // activity rebuilds AppState from the stored login again.
        val api = ApiClient(applicationContext)
        val state = AppState(api)
        val themeManager = ThemeManager(applicationContext)

        setContent {
            // Reading current during composition means a select() call restyles the whole app.
            LandaNexTheme(theme = themeManager.current) {
                LandaNexApp(state, themeManager)
            }
        }
    }
}
