/*
 * Shared helpers for the app's screens. There is a slug-to-icon lookup with a generic fallback, a
 * price formatter that reads a product JSON object, and a login gate that either runs an action or
 * navigates to the "login" route. Small stateless composables cover centered loading and error
 * states, a checked feature row and a title-only top bar. requireLogin reads AppState.loggedIn at
 * the moment it is called.
 */
package com.landanex.dijital.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.Web
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.theme.LocalBrandPalette
import org.json.JSONObject

/**
 * Keys are category slugs; any slug not listed here falls back to the generic Category icon in
 * categoryIcon.
 */
val categoryIcons: Map<String, ImageVector> = mapOf(
    "web-hosting" to Icons.Outlined.Dns,
    "alan-adi" to Icons.Outlined.Language,
    "web-sitesi" to Icons.Outlined.Web,
    "masaustu-uygulama" to Icons.Outlined.DesktopWindows,
    "mobil-uygulama" to Icons.Outlined.PhoneIphone,
)

fun categoryIcon(slug: String): ImageVector = categoryIcons[slug] ?: Icons.Outlined.Category

/** Ürün fiyatını faturalama dönemi ekiyle (/ay, /yıl, tek seferlik) biçimlendirir. */
fun formatPrice(product: JSONObject): String {
    // A missing or non-numeric price becomes 0.0 instead of throwing, so "abc" shows as 0.00 while
    // "149.9" stays 149.9.
    val price = product.optString("price", "0").toDoubleOrNull() ?: 0.0
    // Any other or missing period takes the one-time suffix below.
    val period = product.optString("billing_period", "one_time")
    val suffix = when (period) {
        "monthly" -> "/ay"
        "yearly" -> "/yıl"
        else -> " (tek seferlik)"
    }
    // The default locale formats the number, so 149.9 monthly gives "149.90 ₺/ay", or "149,90
    // ₺/ay" under a Turkish locale.
    return "%.2f ₺%s".format(price, suffix)
}

/** Girişli değilse login sayfasına yönlendirir. */
fun requireLogin(appState: AppState, navController: NavHostController, action: () -> Unit) {
    // After a redirect to login, the action is not run later; the caller must trigger it again.
    if (appState.loggedIn) action() else navController.navigate("login")
}

@Composable
fun LoadingCenter() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun ErrorCenter(message: String, onRetry: (() -> Unit)? = null) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message)
            // The spacer and retry button appear only when a callback is given, so a null leaves
            // only the message.
            if (onRetry != null) {
                Spacer(Modifier.padding(4.dp))
                Button(onClick = onRetry) { Text("Tekrar dene") }
            }
        }
    }
}

@Composable
fun FeatureCheck(text: String) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Filled.CheckCircle,
            null,
            Modifier.padding(end = 8.dp),
            tint = LocalBrandPalette.current.success,
        )
        Text(text)
    }
}

/**
 * TopAppBar is experimental in Material 3, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String) {
    TopAppBar(title = { Text(title) })
}
