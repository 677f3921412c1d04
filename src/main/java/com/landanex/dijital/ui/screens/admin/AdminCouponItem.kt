package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.landanex.dijital.state.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One coupon row. Tapping it opens the edit form for this coupon, and the delete icon removes it
 * on the server.
 */
@Composable
fun AdminCouponItem(
    coupon: JSONObject,
    editing: MutableState<JSONObject?>,
    showForm: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    appState: AppState,
    loading: MutableState<Boolean>,
    coupons: MutableState<List<JSONObject>>
) {
    // Keyed on coupon so the remembered handler is rebuilt when this row shows a different coupon
    // object.
    val onClick = remember(coupon) { { editing.value = coupon; showForm.value = true } }
    ListItem(
        headlineContent = {
            Text("${coupon.optString("couponCode")} → ${coupon.optString("beauticianName")}")
        },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = { Text("Used: ${coupon.optInt("currentUses", 0)}/${coupon.optInt("totalRedemptions", 0)} · Rate: ${coupon.optString("defaultRate", "")}") },
        trailingContent = {
            IconButton(onClick = {
                coroutineScope.launch {
                    loading.value = true
                    val ok = withContext(Dispatchers.IO) {
                        appState.api.deleteCoupon(appState.token, coupon.optString("id"))
                    }
                    // On a false result the list and snackbar stay untouched, and only the loading
                    // flag is cleared below.
                    if (ok) {
                        val data = withContext(Dispatchers.IO) {
                            // The list is fetched again from the server rather than pruned
                            // locally.
                            appState.api.listAdminCoupons(appState.token).optJSONArray("coupons").toList()
                        }
                        coupons.value = data
                        appState.snack("Coupon deleted")
                    }
                    loading.value = false
                }
            }) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error) }
        }
    )
}
