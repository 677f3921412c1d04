/*
 * Shows the admin list of discount coupons fetched from the API and lets the user create, edit,
 * activate or deactivate, and delete them. A LaunchedEffect loads the list once. Every change is
 * sent through appState.api and then followed by a fresh fetch of the list, so nothing is patched
 * locally. The add/edit dialog is driven by two shared states: selectedCoupon (null for a new
 * coupon, the row's JSONObject for an edit) and showDialog. The selection must be set before
 * showDialog turns true, because the dialog's fields take their first values from it.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList

import kotlinx.coroutines.launch

import org.json.JSONObject

// API value to display label for the discount type picker
private val discountTypes = listOf("percent" to "Yüzde (%)", "fixed" to "Sabit Tutar (₺)")

/**
 * The opt-in is required for the experimental Material3 APIs used here, ExposedDropdownMenuBox and
 * TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminCouponsScreen(appState: AppState) {
    // Starts true so LoadingCenter is shown until the first fetch finishes.
    val loading = remember { mutableStateOf(true) }
    // Holds the raw JSON rows, and the UI reads each field with opt* defaults. A failed fetch
    // leaves the previous value in place, which is the empty list on the first load.
    val coupons = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Null means create mode. When it is non-null, the row's "id" is added to the save body.
    val selectedCoupon = remember { mutableStateOf<JSONObject?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so it runs once when the screen enters composition and not on recomposition.
    // A response without ok=true is ignored and no message is shown.
    LaunchedEffect(Unit) {
        loading.value = true
        val resp = appState.api.adminCoupons()
        if (resp.optBoolean("ok")) {
            coupons.value = resp.getJSONArray("coupons").toJsonObjectList()
        }
        loading.value = false
    }

    if (showDialog.value) {
        // These remembers sit inside the if, so they are created when the dialog appears and
        // discarded when showDialog goes false. Each opening therefore seeds the fields fresh from
        // selectedCoupon, e.g. editing "YAZ10" fills "YAZ10", and a new coupon starts empty.
        val code = remember { mutableStateOf(selectedCoupon.value?.optString("code") ?: "") }
        // Finds the pair whose API value matches the stored discount_type. A missing or unknown
        // value falls back to the first pair, "percent".
        val discountType = remember {
            mutableStateOf(
                discountTypes.firstOrNull { it.first == selectedCoupon.value?.optString("discount_type") }
                    ?: discountTypes[0]
            )
        }
        // optString turns a numeric value into text, e.g. 10.5 becomes "10.5", so it can be edited
        // as a string.
        val discountValue = remember { mutableStateOf(selectedCoupon.value?.optString("discount_value") ?: "") }
        val minOrder = remember { mutableStateOf(selectedCoupon.value?.optString("min_order_amount") ?: "0") }
        // For a new coupon the safe call yields null, and null != 0 is true, so new coupons start
        // active. An existing row without is_active also defaults to active through the 1.
        val isActive = remember { mutableStateOf(selectedCoupon.value?.optInt("is_active", 1) != 0) }
        val expanded = remember { mutableStateOf(false) }

        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text(if (selectedCoupon.value == null) "Yeni Kupon" else "Kuponu Düzenle") },
            text = {
                Column {
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it },
                        label = { Text("Kupon Kodu (büyük harf)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The anchor field is read-only, so the discount type can only be changed
                    // through the menu, which is toggled by expanded.
                    ExposedDropdownMenuBox(
                        expanded = expanded.value,
                        onExpandedChange = { expanded.value = it }
                    ) {
                        OutlinedTextField(
                            value = discountType.value.second,
                            onValueChange = {},
                            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                            readOnly = true,
                            label = { Text("İndirim Türü") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) }
                        )
                        ExposedDropdownMenu(
                            expanded = expanded.value,
                            onDismissRequest = { expanded.value = false }
                        ) {
                            // Each item stores the whole pair: first is sent to the API and second
                            // is shown in the field.
                            discountTypes.forEach { type ->
                                DropdownMenuItem(
                                    text = { Text(type.second) },
                                    onClick = { discountType.value = type; expanded.value = false }
                                )
                            }
                        }
                    }
                    // Free text that is only parsed when Kaydet is pressed.
                    OutlinedTextField(
                        value = discountValue.value,
                        onValueChange = { discountValue.value = it },
                        label = { Text("İndirim Değeri") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = minOrder.value,
                        onValueChange = { minOrder.value = it },
                        label = { Text("Min. Sipariş Tutarı (₺)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    ListItem(
                        headlineContent = { Text("Aktif") },
                        trailingContent = {
                            Switch(checked = isActive.value, onCheckedChange = { isActive.value = it })
                        }
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        val body = JSONObject().apply {
                            put("code", code.value.uppercase().trim())
                            put("discount_type", discountType.value.first)
                            put("discount_value", discountValue.value.toDoubleOrNull() ?: 0.0)
                            put("min_order_amount", minOrder.value.toDoubleOrNull() ?: 0.0)
                            put("is_active", if (isActive.value) 1 else 0)
                            // The id is included only in edit mode. getInt throws JSONException if
                            // the row has no "id".
                            selectedCoupon.value?.let { put("id", it.getInt("id")) }
                        }
                        val saved = appState.api.adminCouponSave(body)
                        // A refused save keeps the dialog open with its fields and shows why;
                        // otherwise the dialog closes and the list is reloaded.
                        if (!saved.optBoolean("ok")) {
                            // showSnackbar suspends until the snackbar is dismissed, so the return
                            // runs after that. The dialog stays open with the user's input intact.
                            snackbarHostState.showSnackbar(saved.optString("message", "İşlem başarısız."))
                            return@launch
                        }
                        // Closing first drops the dialog's remembered field states, so the next
                        // opening starts fresh.
                        showDialog.value = false
                        // Setting this replaces the list with the spinner while the reload runs.
                        loading.value = true
                        val resp = appState.api.adminCoupons()
                        if (resp.optBoolean("ok")) coupons.value = resp.getJSONArray("coupons").toJsonObjectList()
                        loading.value = false
                    }
                }) { Text("Kaydet") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) { Text("İptal") }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kuponlar") },
                actions = {
                    IconButton(onClick = { selectedCoupon.value = null; showDialog.value = true }) {
                        Icon(Icons.Default.Add, contentDescription = "Yeni kupon")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (loading.value) {
            // While loading, the list is not composed at all.
            LoadingCenter()
        } else {
            LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
                // Items have no key, so rows are tracked by position. For discount_value 10,
                // discount_type "percent", min_order_amount 100 and used_count 3, the row reads
                // "İndirim: 10.0 % | Min: 100.0 | Kullanım: 3". Any discount_type other than
                // "percent" gets ₺.
                items(coupons.value) { coupon ->
                    ListItem(
                        leadingContent = {
                            Icon(Icons.Default.ConfirmationNumber, contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary)
                        },
                        headlineContent = {
                            Text(coupon.optString("code"), style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold)
                        },
                        supportingContent = {
                            val type = if (coupon.optString("discount_type") == "percent") "%" else "₺"
                            Text("İndirim: ${coupon.optDouble("discount_value", 0.0)} $type" +
                                "  |  Min: ${coupon.optDouble("min_order_amount", 0.0)}" +
                                "  |  Kullanım: ${coupon.optInt("used_count", 0)}")
                        },
                        trailingContent = {
                            Row {
                                // The checked state reads is_active with default 0, unlike the
                                // dialog's default of 1. The box keeps showing the server value
                                // until the reload replaces the list. loading is not set here, and
                                // the save response is not read.
                                Checkbox(checked = coupon.optInt("is_active", 0) == 1, onCheckedChange = {
                                    scope.launch {
                                        // Only id and is_active are sent, then the list is
                                        // reloaded so the checkbox shows the new value.
                                        val body = JSONObject().apply {
                                            put("id", coupon.getInt("id"))
                                            put("is_active", if (it) 1 else 0)
                                        }
                                        appState.api.adminCouponSave(body)
                                        val resp = appState.api.adminCoupons()
                                        if (resp.optBoolean("ok")) coupons.value = resp.getJSONArray("coupons").toJsonObjectList()
                                    }
                                })
                                // The row's JSONObject becomes the selection before the dialog
                                // opens, so its fields are seeded from this coupon.
                                IconButton(onClick = { selectedCoupon.value = coupon; showDialog.value = true }) {
                                    Icon(Icons.Default.Edit, contentDescription = "Düzenle")
                                }
                                IconButton(onClick = {
                                    scope.launch {
                                        // The delete is followed by a full reload of the list.
                                        appState.api.adminCouponDelete(coupon.getInt("id"))
                                        // The spinner is raised only after the delete call
                                        // returns. The delete response is not read, so the
                                        // reloaded list reflects whatever the server now holds.
                                        loading.value = true
                                        val resp = appState.api.adminCoupons()
                                        if (resp.optBoolean("ok")) coupons.value = resp.getJSONArray("coupons").toJsonObjectList()
                                        loading.value = false
                                    }
                                }) { Icon(Icons.Default.Delete, contentDescription = "Sil", tint = MaterialTheme.colorScheme.error) }
                            }
                        }
                    )
                    // A divider follows every row, including the last one.
                    HorizontalDivider()
                }
            }
        }
    }
}
