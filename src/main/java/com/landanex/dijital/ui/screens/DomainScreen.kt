/*
 * Builds a domain lookup screen that sends the typed name to the API's domainSearch and lists one
 * card per returned result. The search response fills two pieces of shared state: the result list,
 * and a map from TLD to product that supplies prices and cart product ids. All state lives in
 * remembered mutable values inside this composable, and every network call runs in its coroutine
 * scope. Each available result can be added to the cart through requireLogin and cartAdd, and the
 * outcome is reported in the snackbar.
 */
package com.landanex.dijital.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.requireLogin
import com.landanex.dijital.ui.theme.LocalBrandPalette

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The opt-in covers TopAppBar, which is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DomainScreen(appState: AppState, navController: NavHostController) {
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // A null value means no error line is drawn, because the error text is only rendered inside a
    // let on a non-null value.
    val error = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The map is keyed by the result's "tld" string. When it stays empty, no available row shows a
    // price or can be added to the cart, and each falls back to its message and the snackbar.
    val productByTld = remember { mutableStateOf(JSONObject()) }
    // This scope belongs to the composition, so searches and cart calls started from it are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Alan Adı Sorgula") }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { inner ->
        Column(modifier = Modifier.padding(inner).padding(16.dp).fillMaxSize()) {
            Row {
                OutlinedTextField(
                    value = query.value, onValueChange = { query.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Alan adı") },
                    placeholder = { Text("alanadi") },
                )
                Spacer(modifier = Modifier.width(8.dp))
                // A blank query does nothing. The query is trimmed only when it is sent, so "
                // alanadi " goes out as "alanadi". Old results and errors are cleared before the
                // call, so stale rows never sit beside a new search.
                Button(
                    onClick = {
                        if (query.value.isBlank()) return@Button
                        loading.value = true
                        error.value = null
                        results.value = emptyList()
                        scope.launch {
                            val res = appState.api.domainSearch(query.value.trim())
                            // Loading is cleared before the ok check, so the button is enabled
                            // again on both the success path and the failure path.
                            loading.value = false
                            if (res.optBoolean("ok")) {
                                results.value = res.getJSONArray("results").toJsonObjectList()
                                productByTld.value = res.optJSONObject("product_by_tld") ?: JSONObject()
                            } else {
                                // When the response has no "message", the fixed Turkish fallback
                                // text is shown instead.
                                error.value = res.optString("message", "Sorgulama başarısız.")
                            }
                        }
                    },
                    enabled = !loading.value,
                ) { Text("Sorgula") }
            }
            Spacer(modifier = Modifier.height(16.dp))
            if (loading.value) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            error.value?.let { msg -> Text(msg, color = Color.Red) }
            LazyColumn {
                items(results.value) { r ->
                    val available = r.optBoolean("available")
                    val tld = r.optString("tld")
                    // optJSONObject returns null when the TLD is absent from the map or is not an
                    // object. That null decides both the price text and what the cart button does.
                    val product = productByTld.value.optJSONObject(tld)
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Row(modifier = Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = if (available) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                                contentDescription = null,
                                tint = if (available) LocalBrandPalette.current.success else Color.Red,
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(r.optString("domain"))
                                // With price "199.90", the line reads "199.90 ₺ / yıl". Taken
                                // rows, and available rows with no product, show the result's own
                                // message instead.
                                Text(
                                    if (available && product != null)
                                        product.optString("price") + " ₺ / yıl" else r.optString("message")
                                )
                            }
                            if (available) {
                                Button(
                                    onClick = {
                                        // Extensions without a sellable product cannot be added to the cart
                                        if (product == null) {
                                            scope.launch {
                                                snackbarHostState.showSnackbar("Bu uzantı için şu an satış yapılamıyor, destek ile iletişime geçin.")
                                            }
                                        } else {
                                            // The cart request is passed to requireLogin as its
                                            // action, together with appState and navController.
                                            requireLogin(appState, navController) {
                                                scope.launch {
                                                    // The product id comes from the TLD's product, while
                                                    // the domain name comes from the individual result
                                                    // row.
                                                    val cartResponse = appState.api.cartAdd(
                                                        productId = product.getInt("id"),
                                                        domainName = r.optString("domain"),
                                                    )
                                                    // On success the text reads, for example,
                                                    // "alanadi.com sepete eklendi (199.90 ₺)." Otherwise
                                                    // it shows the server message, or "Sepete
                                                    // eklenemedi." when there is none.
                                                    snackbarHostState.showSnackbar(
                                                        if (cartResponse.optBoolean("ok"))
                                                            "${r.optString("domain")} sepete eklendi (${product.optString("price")} ₺)."
                                                        else cartResponse.optString("message", "Sepete eklenemedi.")
                                                    )
                                                }
                                            }
                                        }
                                    },
                                ) { Text("Sepete ekle") }
                            } else {
                                // The chip has an empty click handler, so it serves only as a
                                // "taken" label.
                                AssistChip(onClick = {}, label = { Text("Dolu") })
                            }
                        }
                    }
                }
            }
        }
    }
}
