/*
 * An admin screen that lists customers from the API, filtered by a search term, and shows one
 * customer's orders in a dialog. All state lives in remembered Compose variables. load() fills
 * customers or error and toggles loading. showDetail() fetches orders and sets selectedCustomer,
 * whose being non-null is what draws the dialog. Fetching happens once when the screen first
 * appears and again on each search-button press; typing alone never fetches.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList

import kotlinx.coroutines.launch

import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminCustomersScreen(appState: AppState) {
    var search by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var customers by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var selectedCustomer by remember { mutableStateOf<JSONObject?>(null) }
    var detailOrders by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val scope = rememberCoroutineScope()

    // A local suspend function, so it must run inside a coroutine: the LaunchedEffect below or
    // scope.launch from the button. The query is trimmed first, so "  ali " is sent as "ali".
    suspend fun load() {
        loading = true
        val res = appState.api.adminCustomers(search.trim())
        if (res.optBoolean("ok")) {
            // An ok response must carry a customers array, because getJSONArray throws when the
            // key is absent.
            customers = res.getJSONArray("customers").toJsonObjectList()
            error = null
        } else {
            // On failure the previous customers list is kept, but the non-null error hides it in
            // the body below.
            error = res.optString("message")
        }
        // Cleared on both branches; this is what swaps LoadingCenter for the list or the error.
        loading = false
    }

    // Fetches the customer's orders, then opens the detail dialog
    fun showDetail(c: JSONObject) {
        scope.launch {
            val res = appState.api.adminCustomerShow(c.optInt("id"))
            // The dialog is opened only after the response arrives, together with the orders. A
            // failed fetch shows its error in place of the list instead.
            if (!res.optBoolean("ok")) {
                // This error stays until a later successful load clears it, so the list stays
                // hidden until the user searches again.
                error = res.optString("message")
                return@launch
            }
            // The dialog shows this row object as it was listed. Only the orders come from the new
            // response.
            selectedCustomer = c
            detailOrders = res.getJSONArray("orders").toJsonObjectList()
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition, not on recomposition or
    // search edits.
    LaunchedEffect(Unit) { load() }

    // Both dismissing and Kapat null selectedCustomer to close the dialog. detailOrders is left as
    // is, but it is replaced before the dialog next opens.
    selectedCustomer?.let { c ->
        AlertDialog(
            onDismissRequest = { selectedCustomer = null },
            confirmButton = { TextButton(onClick = { selectedCustomer = null }) { Text("Kapat") } },
            title = { Text(c.optString("name")) },
            text = {
                Column {
                    Text(c.optString("email"))
                    Text("Kayıt: ${c.optString("created_at")}")
                    Spacer(Modifier.padding(6.dp))
                    Text("Siparişler (${detailOrders.size})")
                    // With zero orders the header reads "(0)" and this placeholder follows, while
                    // forEach draws nothing.
                    if (detailOrders.isEmpty()) Text("Henüz sipariş yok.")
                    detailOrders.forEach { o ->
                        Text("#${o.optInt("id")} — ${o.optString("total")} ₺ — ${o.optString("status")}")
                    }
                }
            },
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Müşteriler") }) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Ara (isim/e-posta)") },
                )
                IconButton(onClick = { scope.launch { load() } }) { Text("Ara") }
            }
            if (loading) {
                LoadingCenter()
            } else {
                // A non-null error takes precedence over the list, whichever request set it.
                error?.let { ErrorCenter(it) } ?: run {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Clicking a row only starts the fetch, so the dialog appears once the
                        // response arrives.
                        items(customers) { c ->
                            ListItem(
                                headlineContent = { Text(c.optString("name")) },
                                supportingContent = { Text(c.optString("email")) },
                                modifier = Modifier.clickable { showDetail(c) },
                            )
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}
