/*
 * Shows the shopping cart: it fetches the cart through appState.api, lists each item with quantity
 * and remove controls, sums a total, and collects address and phone for checkout. All screen data
 * lives in remembered MutableState holders inside CartScreen. The private load function is the
 * only writer of loading, cartItems and error, and every cart change calls the API and then load
 * again, so the list always shows the server's latest answer. Checkout is guarded by placing, and
 * on success the screen pops itself off the navigation stack.
 */
package com.landanex.dijital.ui.screens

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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter

import kotlinx.coroutines.launch

import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartScreen(appState: AppState, navController: NavHostController) {
    // Starts as true so the first frame shows LoadingCenter before the LaunchedEffect has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val cartItems = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val address = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val placing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load(appState, loading, cartItems, error) }

    // The update result is not inspected. The reload sets loading to true, so the list is swapped
    // for LoadingCenter until the fresh cart arrives.
    fun updateQty(key: String, qty: Int) = scope.launch {
        appState.api.cartUpdate(key, qty)
        load(appState, loading, cartItems, error)
    }
    fun remove(key: String) = scope.launch {
        appState.api.cartRemove(key)
        load(appState, loading, cartItems, error)
    }

    // Whitespace-only input counts as blank. In that case it returns before placing is set, so the
    // button stays enabled.
    fun placeOrder() {
        if (address.value.isBlank() || phone.value.isBlank()) {
            scope.launch { snack.showSnackbar("Adres ve telefon zorunludur.") }
            return
        }
        placing.value = true
        scope.launch {
            val res = appState.api.checkout(address.value.trim(), phone.value.trim())
            // Reset before any snackbar, because showSnackbar suspends until the message is
            // dismissed. The button is re-enabled at once, while popBackStack waits for the
            // snackbar to close.
            placing.value = false
            if (res.optBoolean("ok")) {
                snack.showSnackbar("Siparişiniz oluşturuldu: #${res.optInt("order_id")} (Havale/EFT ile ödenecek)")
                navController.popBackStack()
            } else {
                snack.showSnackbar(res.optString("message", "Sipariş oluşturulamadı."))
            }
        }
    }

    // Price arrives as a string; an unparsable price counts as 0 and a missing qty as 1. For
    // example, "12.50" × 3 plus "abc" × 2 gives 37.5.
    val total = cartItems.value.sumOf { (it.optString("price").toDoubleOrNull() ?: 0.0) * it.optInt("qty", 1) }

    Scaffold(topBar = { TopAppBar(title = { Text("Sepet") }) }, snackbarHost = { SnackbarHost(snack) }) { padding ->
        if (loading.value) LoadingCenter()
        else if (error.value != null) ErrorCenter(error.value!!)
        else {
            // A successful but empty cart reuses ErrorCenter to show the empty message, so the
            // checkout form is not shown.
            if (cartItems.value.isEmpty()) {
                ErrorCenter("Sepetiniz boş.")
            } else {
                LazyColumn(Modifier.padding(padding).fillMaxSize().padding(16.dp)) {
                    items(cartItems.value) { item ->
                        Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                            Column(Modifier.padding(12.dp)) {
                                Text(item.optString("name"), fontWeight = FontWeight.Bold)
                                Text(item.optString("key"), style = MaterialTheme.typography.bodySmall)
                                Spacer(Modifier.height(4.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("Adet: ")
                                    // The quantity is clamped at 1: from qty 1 this sends 1 again.
                                    // Deleting an item is only possible through the Sil button.
                                    TextButton(onClick = { updateQty(item.optString("key"), maxOf(1, item.optInt("qty", 1) - 1)) }) { Text("-") }
                                    Text(item.optInt("qty", 1).toString())
                                    TextButton(onClick = { updateQty(item.optString("key"), item.optInt("qty", 1) + 1) }) { Text("+") }
                                    Spacer(Modifier.weight(1f))
                                    Text("${item.optString("price")} ₺", fontWeight = FontWeight.Bold)
                                }
                                TextButton(onClick = { remove(item.optString("key")) }) { Text("Sil") }
                            }
                        }
                    }

                    // A single trailing list item holds the total, the form and the button, so
                    // they scroll with the cart rows.
                    item {
                        Divider(Modifier.padding(vertical = 8.dp))
                        // String.format uses the device's default locale, so the decimal separator
                        // may be a comma.
                        Text("Toplam: ${("%.2f".format(total))} ₺", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(8.dp))

                        OutlinedTextField(value = address.value, onValueChange = { address.value = it }, label = { Text("Adres") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(value = phone.value, onValueChange = { phone.value = it }, label = { Text("Telefon") }, modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(12.dp))
                        Text("Ödeme yöntemi: Havale/EFT (sipariş sonrası banka bilgileri e-posta ile gönderilir)", style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(12.dp))
                        // Disabled while placing is true, which blocks a second checkout request
                        // during the first.
                        FilledTonalButton(onClick = { placeOrder() }, modifier = Modifier.fillMaxWidth(), enabled = !placing.value) {
                            Icon(Icons.Filled.CheckCircle, contentDescription = null); Spacer(Modifier.width(6.dp)); Text(if (placing.value) "Gönderiliyor..." else "Siparişi Tamamla")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Brackets the request with loading true and then false. On ok it replaces the items and clears
 * error. Otherwise it leaves the previous items untouched and sets error from the response message
 * or a fallback.
 */
private suspend fun load(appState: AppState, loading: MutableState<Boolean>, items: MutableState<List<JSONObject>>, error: MutableState<String?>) {
    loading.value = true
    val res = appState.api.cart()
    if (res.optBoolean("ok")) {
        items.value = res.getJSONArray("items").toJsonObjectList()
        error.value = null
    } else error.value = res.optString("message", "Sepet yüklenemedi.")
    loading.value = false
}
