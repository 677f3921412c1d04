/*
 * Shows the products of one or more categories as a list, loading them once per slug list and
 * merging the results in slug order. The load effect fills the shared loading, error and products
 * states. The Scaffold's when-chain reads those states to pick a spinner, an error, an empty
 * message or the list. Tapping a row stores it in selectedProduct, which makes the detail sheet
 * appear. Both the sheet and the row button go through addToCart, which gates on login before
 * launching the suspending cart call that reports through the snackbar.
 */
package com.landanex.dijital.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.components.ProductDetailSheet
import com.landanex.dijital.ui.components.formatPrice
import com.landanex.dijital.ui.components.requireLogin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CategoryProductsScreen(
    appState: AppState,
    navController: NavHostController,
    title: String,
    categorySlugs: List<String>
) {
    // Starts true so the first frame shows the spinner before the effect has run.
    val loading = remember { mutableStateOf(true) }
    // Holds the message of the last slug that failed; a later successful slug does not clear it.
    val error = remember { mutableStateOf<String?>(null) }
    val products = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Non-null means the detail sheet is shown; setting it back to null closes the sheet.
    val selectedProduct = remember { mutableStateOf<JSONObject?>(null) }

    // Tied to this composition, so cart calls launched from clicks are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the slug list, so a new list restarts the load and cancels an unfinished one, while
    // recomposing with an equal list does not refetch.
    LaunchedEffect(categorySlugs) {
        loading.value = true
        error.value = null
        val all = mutableListOf<JSONObject>()

        // Slugs are fetched one after another; with slugs a and b, a's products come first, and a
        // product returned under both appears twice.
        for (slug in categorySlugs) {
            val data = appState.api.products(slug)
            if (data.optBoolean("ok")) {
                all.addAll(data.getJSONArray("products").toJsonObjectList())
            } else {
                error.value = data.optString("message")
            }
        }

        // Published once after every slug has answered, so the list never shows a partial merge.
        products.value = all
        loading.value = false
    }

    // Ürün detay modal
    selectedProduct.value?.let { product ->
        ProductDetailSheet(
            product = product,
            onDismiss = { selectedProduct.value = null },
            onAddToCart = {
                selectedProduct.value = null
                addToCart(
                    appState = appState,
                    navController = navController,
                    scope = scope,
                    snackbarHostState = snackbarHostState,
                    product = product
                )
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                actions = {
                    IconButton(
                        onClick = {
                            requireLogin(appState, navController) { navController.navigate("cart") }
                        }
                    ) { Icon(Icons.Default.ShoppingCart, null) }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { inner ->
        when {
            // Loading is checked first, so an error left from the previous load stays hidden while
            // a new load runs.
            loading.value -> LoadingCenter()
            // A failed slug shows its error only when no other slug loaded any products.
            error.value != null && products.value.isEmpty() -> ErrorCenter(error.value!!)
            // Reached when every slug answered ok but returned no products, or when the slug list
            // was empty and the loop never ran.
            products.value.isEmpty() -> ErrorCenter("Bu kategoride ürün bulunamadı.")
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .padding(inner)
                        .fillMaxSize()
                        .padding(horizontal = 12.dp)
                ) {

                    items(products.value) { product ->
                        ProductItem(
                            product = product,
                            selectedProduct = selectedProduct,
                            appState = appState,
                            navController = navController,
                            scope = scope,
                            snackbarHostState = snackbarHostState
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared by the row button and the detail sheet so both take the same login gate.
 */
private fun addToCart(
    appState: AppState,
    navController: NavHostController,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    product: JSONObject
) {
    requireLogin(appState, navController) {
        // The launch is needed because the cart call suspends, while the click handlers that reach
        // here are plain lambdas.
        scope.launch {
            addProductToCart(appState, product, snackbarHostState)
        }
    }
}

/** Kategori listesindeki ürün satırı: dokununca detay açılır, buton sepete ekler. */
@Composable
fun ProductItem(
    product: JSONObject,
    selectedProduct: MutableState<JSONObject?>,
    appState: AppState,
    navController: NavHostController,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        ListItem(
            headlineContent = { Text(product.optString("name")) },
            supportingContent = { Text(formatPrice(product)) },
            trailingContent = {
                IconButton(onClick = { addToCart(appState, navController, scope, snackbarHostState, product) }) {
                    Icon(Icons.Default.AddShoppingCart, "Sepete ekle")
                }
            },
            modifier = Modifier.clickable { selectedProduct.value = product }
        )
    }
}

/**
 * Adds by the product's integer id, then suspends until the snackbar is dismissed or times out,
 * keeping the launched coroutine alive for that time.
 */
suspend fun addProductToCart(appState: AppState, product: JSONObject, snackbarHostState: SnackbarHostState) {
    val response = appState.api.cartAdd(product.getInt("id"))
    // On failure the server's message is shown, or the fixed fallback when the response has no
    // message.
    snackbarHostState.showSnackbar(if (response.optBoolean("ok")) "${product.optString("name")} sepete eklendi." else response.optString("message", "Sepete eklenemedi."))
}
