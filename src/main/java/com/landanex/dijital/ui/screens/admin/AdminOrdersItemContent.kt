package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * i must be a valid index into items.
 */
private fun AdminOrdersItemContent(items: List<JSONObject>, pickerOrder: MutableState<JSONObject?>) = @Composable { scope: LazyItemScope, i: Int ->
        val o = items[i]
        // Tapping the row stores this order in pickerOrder.
        ListItem(
            modifier = Modifier.clickable { pickerOrder.value = o },
            headlineContent = {
                Text(
                    o.optString("barber_name"),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            },
            supportingContent = {
                Column {
                    Text(
                        o.optString("product_name"),
                        style = MaterialTheme.typography.bodySmall
                    )
                    val bucketSched = o.optString("pickup_sede_name")
                    // optString yields an empty string when the key is missing, so a missing or
                    // blank pickup value falls back to optDateBucketTr on the order.
                    val bucketLabel = when {
                        bucketSched.isBlank() -> o.optDateBucketTr()
                        // Only a whole yyyy-MM-dd value gets the calendar prefix and formatIsoTr;
                        // any other text is shown unchanged.
                        Regex("^\\d{4}-\\d{2}-\\d{2}\$").matches(bucketSched) -> "📅 " + formatIsoTr(
                            bucketSched
                        )
                        else -> bucketSched
                    }
                    Text(
                        "$bucketLabel · ${o.optString("quantity")} adet · ${o.optString("status")}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            },
        )
        }
