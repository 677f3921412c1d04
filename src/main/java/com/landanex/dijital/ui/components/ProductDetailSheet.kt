/*
 * Shows one product, held as a JSONObject, in a modal bottom sheet with its name, price, optional
 * description, feature list and an add-to-cart button. The features text is split into lines
 * before the sheet is built, and the LazyColumn then draws a header item, one row per feature and
 * a footer item. Dismissal and the cart button call the caller's callbacks directly.
 */
package com.landanex.dijital.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landanex.dijital.ui.theme.LocalBrandPalette
import org.json.JSONObject

/**
 * Opt-in is needed because ModalBottomSheet is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailSheet(
    product: JSONObject,
    onDismiss: () -> Unit,
    onAddToCart: () -> Unit
) {
    // One feature per line; blank lines are dropped
    val features = product.optString("features", "")
        .split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.padding(20.dp)) {
            item {
                // optString without a default gives an empty string when "name" is missing, so the
                // title is blank rather than failing.
                Text(product.optString("name"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Spacer(Modifier.padding(4.dp))
                Text(formatPrice(product), fontWeight = FontWeight.Bold, color = LocalBrandPalette.current.gold)
                Spacer(Modifier.padding(8.dp))
                val description = product.optString("description", "")
                // Whitespace-only descriptions are hidden together with their spacer.
                if (description.isNotBlank()) {
                    Text(description)
                    Spacer(Modifier.padding(8.dp))
                }
                // The heading appears only if at least one line survives trimming; for example
                // "a\n\n b " gives ["a", "b"].
                if (features.isNotEmpty()) {
                    Text("Özellikler", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.padding(4.dp))
                }
            }
            items(features) { f ->
                FeatureCheck(f)
            }
            item {
                Spacer(Modifier.padding(10.dp))
                // Tapping the button calls onAddToCart only; the sheet stays open unless that
                // callback closes it.
                Button(onClick = onAddToCart, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.AddShoppingCart, contentDescription = null)
                    Spacer(Modifier.padding(4.dp))
                    Text("Sepete Ekle")
                }
                Spacer(Modifier.padding(20.dp))
            }
        }
    }
}
