/*
 * Shows the account hub: a login form when logged out, otherwise navigation rows, an extra admin
 * row for admins, and two tabs listing the user's orders and projects from the API. AccountScreen
 * keeps loading, error, list and tab values in remembered MutableStates, and a LaunchedEffect
 * passes them to load, which fills them from two API calls. OrderItem and ProjectItem draw one
 * JSON object each, and the label functions turn API status codes into display text, passing
 * unknown codes through unchanged.
 */
package com.landanex.dijital.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.landanex.dijital.Routes
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.theme.LocalBrandPalette
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(appState: AppState, navController: NavHostController) {
    // Logged-out users see only the login form in its own Scaffold, and the return means no state
    // is created and no load starts until loggedIn is true.
    if (!appState.loggedIn) {
        Scaffold(topBar = { TopAppBar(title = { Text(AccountStrings.loginTitle) }) }) { padding ->
            Column(Modifier.padding(padding)) {
                LoginScreen(appState, navController, false)
            }
        }
        return
    }
    // Loading starts true, so the first frame shows the spinner rather than the empty-list
    // messages before load has filled anything.
    val loading= remember { mutableStateOf(true) }
    val error  = remember { mutableStateOf<String?>(null) }
    val orders = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val projects = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Tab index 0 shows orders, and any other value falls to the projects branch of the when
    // below.
    val tab = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, the load runs once each time this composable enters composition, not on
    // recomposition or tab changes, so switching tabs only swaps between lists already fetched.
    LaunchedEffect(Unit) { load(appState, loading, orders, projects, error) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(appState.userName ?: "Hesabım") },
            actions = {
                IconButton(onClick = { scope.launch { appState.logout() } }) { Icon(Icons.Outlined.Logout, null) }
            }
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Each row navigates by a plain route string, which must match a destination in the
            // NavHostController's graph or navigate throws.
            ListItem(
                headlineContent = { Text("Webmaster Paneli") },
                leadingContent = { Icon(Icons.Outlined.Storefront, null) },
                trailingContent = { Icon(Icons.Outlined.ChevronRight, null) },
                modifier = Modifier.clickable { navController.navigate("webmaster-campaigns") }
            )
            ListItem(
                headlineContent = { Text("Vitrinim") },
                leadingContent = { Icon(Icons.Outlined.Apps, null) },
                trailingContent = { Icon(Icons.Outlined.ChevronRight, null) },
                modifier = Modifier.clickable { navController.navigate("showcase") }
            )
            ListItem(
                headlineContent = { Text("Tavsiye Programı") },
                leadingContent = { Icon(Icons.Outlined.Campaign, null) },
                trailingContent = { Icon(Icons.Outlined.ChevronRight, null) },
                modifier = Modifier.clickable { navController.navigate("referral") }
            )
            ListItem(
                headlineContent = { Text("İndirdiklerim") },
                leadingContent = { Icon(Icons.Outlined.Download, null) },
                trailingContent = { Icon(Icons.Outlined.ChevronRight, null) },
                modifier = Modifier.clickable { navController.navigate("downloads") }
            )
            Divider()
            // This row appears only when isAdmin is true, and its pale gold background sets it
            // apart from the rows above.
            if (appState.isAdmin) ListItem(
                headlineContent = { Text("Yönetim Paneli") },
                supportingContent = { Text("Mobilden kontrol et — on beğeni onayla, duyuru yaz, iptal et") },
                leadingContent = { Icon(Icons.Outlined.AdminPanelSettings, null) },
                trailingContent = { Icon(Icons.Outlined.ChevronRight, null) },
                modifier = Modifier.background(LocalBrandPalette.current.goldPale).clickable { navController.navigate("admin") }
            )
            TabRow(selectedTabIndex = tab.intValue) {
                Tab(selected = tab.intValue == 0, onClick = { tab.intValue = 0 }, text = { Text(AccountStrings.orders) })
                Tab(selected = tab.intValue == 1, onClick = { tab.intValue = 1 }, text = { Text(AccountStrings.projects) })
            }
            when {
                // Branch order matters: the spinner wins over an error, and an error wins over
                // either list.
                loading.value -> LoadingCenter()
                error.value != null -> ErrorCenter(error.value!!)
                tab.intValue == 0 -> {
                    val list = orders.value
                    // An empty list shows a message through ErrorCenter instead of an empty
                    // LazyColumn.
                    if (list.isEmpty()) { ErrorCenter("Henüz siparişiniz yok.") }
                    else LazyColumn(modifier = Modifier.fillMaxSize()) { items(list) { OrderItem(it) } }
                }
                else -> {
                    val list = projects.value
                    if (list.isEmpty()) { ErrorCenter("Henüz size özel bir proje atanmadı.") }
                    else LazyColumn(modifier = Modifier.fillMaxSize()) { items(list) { ProjectItem(it, navController) } }
                }
            }
        }
    }
}

/**
 * Fetches orders, then projects, one after the other, and replaces each list only when its
 * response has ok set to true. A failed response keeps the earlier value, which is empty at first.
 * For example, if orders returns ok false and projects returns ok true, the orders tab shows
 * "Henüz siparişiniz yok." while the projects tab fills.
 */
private suspend fun load(
    state: AppState,
    loading: MutableState<Boolean>,
    orders: MutableState<List<JSONObject>>,
    projects: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
) {
    loading.value = true
    val o = state.api.orders()
    val p = state.api.projects()
    // optBoolean gives false when "ok" is missing, but getJSONArray throws if ok is true and the
    // array key is absent.
    if (o.optBoolean("ok")) orders.value = o.getJSONArray("orders").toJsonObjectList()
    if (p.optBoolean("ok")) projects.value = p.getJSONArray("projects").toJsonObjectList()
    error.value = null
    loading.value = false
}

/**
 * A missing or empty clientName falls back to the generic order label, and a missing status
 * defaults to pending, which reads "Beklemede".
 */
@Composable private fun OrderItem(o: JSONObject) {
    ListItem(
        headlineContent  = { Text(o.optString("clientName").ifEmpty { AccountStrings.order }) },
        supportingContent = { Text(statusLabel(o.optString("status", "pending"))) }
    )
}
@Composable private fun ProjectItem(p: JSONObject, controller: NavHostController) {
    // The Context is read during composition so the click handler below can start an activity with
    // it.
    val context = LocalContext.current
    ListItem(
        headlineContent  = { Text(p.optString("name").ifEmpty { AccountStrings.project }) },
        supportingContent = {
            Column {
                Text(projectStatusLabel(p.optString("status", "gelistiriliyor")))
                // Progress is shown as a whole-number percent and is 0 when the field is missing;
                // for example, 45 becomes "45%".
                Text("${p.optInt("progress", 0)}%")
            }
        },
        trailingContent  = {
            if (p.optString("url").isNotEmpty()) IconButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(p.optString("url")))) }) { Icon(Icons.Outlined.OpenInBrowser, null) }
        },
        modifier = Modifier.clickable { controller.navigate(Routes.projectDetail(p.optInt("id"))) }
    )
}
/** Hesap ekranının metinleri. */
object AccountStrings {
    const val loginTitle = "Giriş"
    const val orders = "Siparişlerim"
    const val projects = "Projelerim"
    const val order = "Sipariş"
    const val project = "Proje"
}

/**
 * Maps order status codes to Turkish labels, and any unlisted code is returned as is; for example,
 * "refunded" stays "refunded".
 */
fun statusLabel(s: String): String = when (s) {
    "pending"   -> "Beklemede"
    "paid"      -> "Ödendi"
    "shipped"   -> "Kargoda"
    "completed" -> "Tamamlandı"
    "cancelled" -> "İptal"
    else        -> s
}
/**
 * ProjectItem passes "gelistiriliyor" when status is missing, so such projects read
 * "Geliştiriliyor".
 */
fun projectStatusLabel(s: String): String = when (s) {
    "gelistiriliyor" -> "Geliştiriliyor"
    "revizyonda"     -> "Revizyonda"
    "teslim_edildi"  -> "Teslim Edildi"
    "arsivlendi"     -> "Arşivlendi"
    else             -> s
}

/**
 * Follows the same rule as the other label functions: listed request codes get a display label and
 * others are returned unchanged.
 */
fun requestStatusLabel(s: String): String = when (s) {
    "acik"        -> "Açık"
    "inceleniyor" -> "İnceleniyor"
    "tamamlandi"  -> "Tamamlandı"
    "reddedildi"  -> "Reddedildi"
    else          -> s
}
