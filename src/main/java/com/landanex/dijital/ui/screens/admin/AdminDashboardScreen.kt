/*
 * Fetches the admin dashboard once from the app's API and then shows a loading indicator, an error
 * message or the figures. A one-time effect fills four state holders (loading, stats, recent and
 * error). On each recomposition, the Scaffold body chooses what to draw from those values. The
 * stats object feeds eight labelled tiles laid out two per row, and the recent orders become
 * tappable cards below them.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.AppTopBar
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList
import org.json.JSONObject

@Composable
fun AdminDashboardScreen(appState: AppState, navController: NavHostController) {

    // Starts true so that the first frames show the loading view instead of reading stats while it
    // is still null.
    var loading by remember { mutableStateOf(true) }
    var stats by remember { mutableStateOf<JSONObject?>(null) }
    var recent by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the request runs once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        val res = appState.api.adminDashboard()
        if (res.optBoolean("ok")) {
            stats = res.getJSONObject("stats")
            recent = res.getJSONArray("recentOrders").toJsonObjectList()
        } else error = res.optString("message")
        // Cleared only after stats and recent, or error, have been assigned, so the body never
        // sees loading false while none of them is filled.
        loading = false
    }

    Scaffold(topBar = { AppTopBar("Panel") }) { padding ->
        when {
            loading -> LoadingCenter()
            error != null -> ErrorCenter(error!!)
            else -> {
                // Reached only when loading is false and error is null, which happens only after
                // the ok branch has assigned stats.
                val s = stats!!
                Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
                    // Each entry pairs a label with its displayed value; optInt reads a missing
                    // counter as 0, so an absent key shows 0.
                    val cards = listOf(
                        "Toplam Sipariş" to s.optInt("total_orders").toString(),
                        "Bekleyen Sipariş" to s.optInt("pending_orders").toString(),
                        "Gelir" to "${s.optDouble("revenue")} ₺",
                        "Müşteri" to s.optInt("customers").toString(),
                        "Aktif Lisans" to s.optInt("active_licenses").toString(),
                        "Bekleyen Domain" to s.optInt("pending_domains").toString(),
                        "Açık Proje Talebi" to s.optInt("open_project_requests").toString(),
                        "Bugünkü İşlem" to s.optInt("audit_today").toString()
                    )
                    // The eight entries chunked by two give four rows, and each card takes weight
                    // 1, so the two tiles in a row share its width equally.
                    cards.chunked(2).forEach { row ->
                        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                            row.forEach { (label, value) ->
                                Card(Modifier.weight(1f).padding(end = 5.dp)) {
                                    Column(Modifier.padding(12.dp)) {
                                        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                                        Text(label, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text("Son Siparişler", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // Each recent order becomes a card that shows its id, user name, total and
                    // status; tapping any of them opens the same admin/orders route.
                    recent.forEach { o ->
                        Card(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                .clickable { navController.navigate("admin/orders") }
                        ) {
                            ListItem(
                                headlineContent = { Text("Sipariş #${o.optInt("id")} — ${o.optString("user_name")}") },
                                supportingContent = { Text("${o.optString("total")} ₺ — ${o.optString("status")}") },
                                trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
                            )
                        }
                    }
                }
            }
        }
    }
}
