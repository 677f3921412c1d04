/*
 * Builds the home screen: on first composition it fetches a JSON home payload through
 * appState.api, then shows a loading indicator, an error with a retry action, or a two-column
 * category grid followed by a list of featured products. Loading, error, list and selection state
 * live in remembered MutableState holders that the private load function writes and the composable
 * reads. Tapping a category navigates to another route. Tapping a featured product opens a detail
 * sheet, and both that sheet and the add buttons go through addToCart, which launches the cart
 * request in the screen's coroutine scope and reports the outcome in a snackbar.
 */
package com.landanex.dijital.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import com.landanex.dijital.Routes
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.components.ProductDetailSheet
import com.landanex.dijital.ui.components.categoryIcon
import com.landanex.dijital.ui.components.formatPrice
import com.landanex.dijital.ui.components.requireLogin
import com.landanex.dijital.ui.theme.LocalBrandPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun HomeScreen(appState: AppState, navController: NavHostController) {
    // loading starts true so the first frame shows LoadingCenter rather than an empty grid before
    // load has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val categories = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val featured = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // While this holds a product, ProductDetailSheet stays on screen; setting it back to null
    // closes the sheet.
    val selectedProduct = remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, the fetch runs once when the screen enters composition, not on each
    // recomposition; because the state holders are remembered, leaving and re-entering composition
    // starts over with a fresh fetch.
    LaunchedEffect(Unit) { load(appState, loading, categories, featured, error) }
    selectedProduct.value?.let { selected ->
        ProductDetailSheet(selected, { selectedProduct.value = null }, {
            // The selection is cleared before the cart request so the sheet closes at once, while
            // the request itself carries on in scope.
            selectedProduct.value = null
            addToCart(appState, navController, scope, snackbarHostState, selected)
        })
    }

    Scaffold(
        topBar = { BrandTopBar() },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        when {
            // loading is checked before error, so during a retry the spinner replaces the old
            // error message even though error is only cleared once a new response succeeds.
            loading.value -> LoadingCenter()
            // Retry reuses load in the screen's scope; load sets loading back to true first, which
            // moves this when into its loading branch.
            error.value != null -> ErrorCenter(error.value!!) { scope.launch { load(appState, loading, categories, featured, error) } }
            else -> Column(
                Modifier
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text("Hizmet Kategorileri", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Two columns
                categories.value.chunked(2).forEach { row ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { cat ->
                            val slug = cat.optString("slug")
                            val name = cat.optString("name")
                            // Each card takes equal weight, and the first card in a row gets 5dp
                            // of end padding as the gap between the two columns.
                            Card(
                                Modifier
                                    .weight(1f)
                                    .padding(end = if (row.indexOf(cat) == 0) 5.dp else 0.dp)
                                    .clickable {
                                        // The slug alan-adi goes to the fixed domain route instead
                                        // of the category route built from name and slug.
                                        if (slug == "alan-adi") navController.navigate("domain") else navController.navigate(Routes.category(name, slug))
                                    }
                            ) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                                    Card(colors = CardDefaults.cardColors(containerColor = LocalBrandPalette.current.goldPale)) {
                                        Icon(categoryIcon(slug), contentDescription = null, modifier = Modifier.padding(8.dp), tint = LocalBrandPalette.current.blueBright)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    Text(name, fontWeight = FontWeight.SemiBold, maxLines = 2)
                                }
                            }
                        }
                        // With an odd count the last row holds one card, and this weighted spacer
                        // fills the second column so that card stays half width; for example, 5
                        // categories chunk into rows of 2, 2 and 1.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("Öne Çıkan Hizmetler", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Tapping the row opens the detail sheet, while the trailing add button adds to
                // the cart directly without opening it.
                featured.value.forEach { product ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        ListItem(
                            headlineContent = { Text(product.optString("name")) },
                            supportingContent = { Text(formatPrice(product)) },
                            leadingContent = { Icon(Icons.Default.Star, null) },
                            trailingContent = {
                                IconButton(onClick = { addToCart(appState, navController, scope, snackbarHostState, product) }) {
                                    Icon(Icons.Default.Add, null)
                                }
                            },
                            modifier = Modifier.clickable { selectedProduct.value = product }
                        )
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** Anasayfanın marka renkli üst çubuğu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandTopBar() {
    val palette = LocalBrandPalette.current
    TopAppBar(
        title = { Text("LandaNex Dijital", fontWeight = FontWeight.Bold) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = palette.navy, titleContentColor = palette.gold)
    )
}

/**
 * Writes results into the caller's state holders rather than returning them. When the ok flag is
 * false or missing, the lists keep their previous contents and only error is set, falling back to
 * a default message if the response carries none.
 */
private suspend fun load(appState: AppState, loading: MutableState<Boolean>, categories: MutableState<List<JSONObject>>, featured: MutableState<List<JSONObject>>, error: MutableState<String?>) {
    loading.value = true
    val response = appState.api.home()
    if (response.optBoolean("ok")) {
        categories.value = response.getJSONArray("categories").toJsonObjectList()
        featured.value = response.getJSONArray("featured").toJsonObjectList()
        error.value = null
    } else error.value = response.optString("message", "Bir hata oluştu.")
    // Runs after either branch of the ok check, as long as no exception escapes from the steps
    // above.
    loading.value = false
}

/**
 * The request runs inside the block handed to requireLogin, so the cart call and the snackbar
 * happen only if that helper invokes the block. getInt requires the product to carry an id, and
 * showSnackbar suspends until the snackbar is dismissed, so both run in a launched coroutine.
 */
private fun addToCart(appState: AppState, navController: NavHostController, scope: CoroutineScope, snackbarHostState: SnackbarHostState, product: JSONObject) {
    requireLogin(appState, navController) {
        scope.launch {
            val response = appState.api.cartAdd(product.getInt("id"))
            // On success the message is built from the product name; on failure the server's
            // message is shown, or a fixed fallback when the response has none.
            snackbarHostState.showSnackbar(if (response.optBoolean("ok")) "${product.optString("name")} sepete eklendi." else response.optString("message", "Sepete eklenemedi."))
        }
    }
}

/**
 * Converts each index in order; an empty array gives an empty list, and getJSONObject throws if
 * any element is not a JSON object.
 */
fun JSONArray.toJsonObjectList(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
