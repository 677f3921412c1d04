/*
 * Shows admins a list of orders that can be filtered by status, and lets them change a tapped
 * order's status from a bottom sheet. Changing `filter` restarts the effect that calls `load`,
 * which fetches orders for that filter and swaps them in. Tapping a row stores it in
 * `selectedOrder`, which opens the sheet. Picking a status there closes the sheet, sends the
 * update, then reloads with the current filter.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each pair is the raw status value sent to the server and compared with an order's status, then
 * the label shown on chips and sheet rows. The list order sets the order of both.
 */
private val orderStatuses = listOf(
    "pending" to "Beklemede",
    "paid" to "Ödendi",
    "shipped" to "Kargoda",
    "completed" to "Tamamlandı",
    "cancelled" to "İptal",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminOrdersScreen(appState: AppState) {
    // An empty string means no status filter; it is passed to `adminOrders` unchanged and selects
    // the "Tümü" chip.
    var filter by remember { mutableStateOf("") }
    // Starts true so the spinner shows until the first load finishes.
    var loading by remember { mutableStateOf(true) }
    var orders by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Non-null exactly while the status sheet is open, holding the order the sheet acts on.
    var selectedOrder by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()

    // Reads the current `filter` each time it runs. Orders are replaced only when the response has
    // `ok` true; otherwise the previous list stays and only `loading` is cleared.
    suspend fun load() {
        loading = true
        val resp = appState.api.adminOrders(filter)
        if (resp.optBoolean("ok")) orders = resp.getJSONArray("orders").toJsonObjectList()
        loading = false
    }

    // Runs on first composition and again whenever a chip changes `filter`, cancelling any run
    // still in progress.
    LaunchedEffect(filter) { load() }

    selectedOrder?.let { order ->
        ModalBottomSheet(onDismissRequest = { selectedOrder = null }) {
            orderStatuses.forEach { (value, label) ->
                ListItem(
                    headlineContent = { Text(label) },
                    modifier = Modifier.clickable {
                        // Cleared first so the sheet closes at once; the captured `order` still
                        // supplies the oid.
                        selectedOrder = null
                        scope.launch {
                            // The response is ignored; the `load` that follows shows whatever
                            // status the server now holds.
                            appState.api.adminOrderUpdateStatus(order.optInt("oid"), value)
                            load()
                        }
                    },
                    trailingContent = {
                        if (order.optString("status") == value) {
                            // Marks the status the order had when the sheet opened, matched by raw
                            // value such as "paid".
                            Icon(Icons.Filled.Check, null)
                        }
                    },
                )
            }
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Siparişler") }) }) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            LazyRow(modifier = Modifier.padding(8.dp)) {
                item {
                    FilterChip(
                        selected = filter.isEmpty(),
                        onClick = { filter = "" },
                        label = { Text("Tümü") },
                        modifier = Modifier.padding(end = 4.dp),
                    )
                }
                // Tapping sets `filter` to the raw value, for example "shipped", which makes the
                // effect reload.
                items(orderStatuses) { (value, label) ->
                    FilterChip(
                        selected = filter == value,
                        onClick = { filter = value },
                        label = { Text(label) },
                        modifier = Modifier.padding(end = 4.dp),
                    )
                }
            }
            // The whole list gives way to the spinner on every load, including the reload after a
            // status change.
            if (loading) {
                LoadingCenter()
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // `opt` returns null for a missing field, so the text shows "null". The status
                    // line prints the raw value, not its label.
                    items(orders) { order ->
                        ListItem(
                            headlineContent = {
                                Text("İşlem #${order.opt("oid")} - ${order.opt("final_total")} TL")
                            },
                            supportingContent = {
                                Text("Durum: ${order.optString("status")}")
                            },
                            modifier = Modifier.clickable { selectedOrder = order },
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
