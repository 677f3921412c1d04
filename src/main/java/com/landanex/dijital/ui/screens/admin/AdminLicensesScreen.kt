/*
 * Shows the admin view of licenses and lets an admin create, reset, revoke and inspect them
 * through appState.api. load() fetches the list and replaces licenses on success. It runs once on
 * entry and again after every create, reset or revoke, so the list mirrors the server after each
 * action. The detail and create dialogs are driven by the detail and showCreate state and drawn
 * ahead of the Scaffold. Every mutating action runs in the remembered coroutine scope and reports
 * its result through the shared snackbarHostState.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
 * Each pair holds the value sent as "type" to the create call and the label shown in the dropdown.
 * Entry 0 is the default for a new license.
 */
private val licenseTypes = listOf(
    "web" to "Web",
    "desktop" to "Masaüstü",
    "mobile" to "Mobil"
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminLicensesScreen(appState: AppState) {
    // Starts true so the first frame shows LoadingCenter until the initial load() finishes.
    var loading by remember { mutableStateOf(true) }
    var licenses by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var showCreate by remember { mutableStateOf(false) }
    // A non-null value opens the detail dialog, and setting it back to null closes it.
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var detailActivations by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // When the response lacks ok=true, licenses keeps its previous contents, but loading is still
    // cleared.
    suspend fun load() {
        loading = true
        val res = appState.api.adminLicenses()
        if (res.optBoolean("ok")) licenses = res.getJSONArray("licenses").toJsonObjectList()
        loading = false
    }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // detail is assigned only after the request returns, so the dialog opens with activations
    // already loaded. On failure it still opens, with an empty activation list. The header fields
    // come from the list row's JSON, not from this response.
    fun showDetail(license: JSONObject) {
        scope.launch {
            val res = appState.api.adminLicenseShow(license.optInt("id"))
            detail = license
            detailActivations = if (res.optBoolean("ok"))
                res.getJSONArray("activations").toJsonObjectList() else emptyList()
        }
    }

    if (detail != null) {
        // detail is a delegated var, so it cannot be smart-cast; the non-null value is captured
        // once for the dialog body.
        val d = detail!!
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = { TextButton(onClick = { detail = null }) { Text("Kapat") } },
            title = { Text(d.optString("product_name")) },
            text = {
                Column {
                    Text("Müşteri: ${d.optString("customer_email")}")
                    Text("Durum: ${d.optString("status")}")
                    // Shows "—" only when the key is absent.
                    Text("Seri No: ${d.optString("display_serial", "—")}")
                    Spacer(Modifier.padding(6.dp))
                    Text("Aktivasyonlar (${detailActivations.size})")
                    if (detailActivations.isEmpty()) Text("Henüz aktivasyon yok.")
                    // Each line prefers device_label and falls back to device_fingerprint when the
                    // label key is missing.
                    detailActivations.forEach { a ->
                        Text("${a.optString("device_label", a.optString("device_fingerprint"))} — ${a.optString("activated_at")}")
                    }
                }
            }
        )
    }

    if (showCreate) {
        // This form state is remembered inside the if block, so closing the dialog discards it.
        // Reopening starts again from "", "", "1" and the first license type.
        var pName by remember { mutableStateOf("") }
        var pEmail by remember { mutableStateOf("") }
        var pMax by remember { mutableStateOf("1") }
        var pType by remember { mutableStateOf(licenseTypes[0]) }
        var expanded by remember { mutableStateOf(false) }

        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // max_activations falls back to 1 when the text is not an integer. For
                        // example, "" or "abc" sends 1, while "3" sends 3.
                        val res = appState.api.adminLicenseCreate(JSONObject().put("product_name", pName).put("customer_email", pEmail)
                            .put("type", pType.first).put("max_activations", pMax.toIntOrNull() ?: 1))
                        // On success the dialog closes and the list reloads before the snackbar
                        // appears. showSnackbar suspends until the snackbar is dismissed.
                        if (res.optBoolean("ok")) {
                            showCreate = false
                            load()
                            snackbarHostState.showSnackbar("Lisans oluşturuldu.")
                        } else {
                            // On failure the dialog stays open with its inputs intact and shows
                            // the server message, or a default text when no message key is
                            // present.
                            snackbarHostState.showSnackbar(res.optString("message", "İşlem başarısız."))
                        }
                    }
                }) { Text("Oluştur") }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text("İptal") } },
            title = { Text("Yeni Lisans") },
            text = {
                Column {
                    OutlinedTextField(pName, { pName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Ürün Adı") })
                    OutlinedTextField(pEmail, { pEmail = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Müşteri E-postası") })
                    OutlinedTextField(pMax, { pMax = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Maks. Aktivasyon") })
                    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                        // The read-only field only displays the chosen label. menuAnchor with
                        // PrimaryNotEditable makes tapping it toggle the menu instead of opening a
                        // keyboard.
                        OutlinedTextField(
                            value = pType.second,
                            onValueChange = {},
                            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                            readOnly = true,
                            label = { Text("Lisans Türü") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
                        )
                        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                            licenseTypes.forEach {
                                // Storing the whole pair keeps the shown label and the sent type
                                // value in step.
                                DropdownMenuItem(text = { Text(it.second) }, onClick = { pType = it; expanded = false })
                            }
                        }
                    }
                }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Lisanslar") },
                actions = {
                    IconButton(onClick = { showCreate = true }) { Icon(Icons.Default.Add, contentDescription = null) }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (loading) return@Scaffold LoadingCenter()
        // This is reached only when loading is false. Because every load() sets loading to true,
        // each reload swaps the whole list for the spinner until the fetch ends.
        LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The supporting line reads email, activation_count/max_activations and status. optInt
            // yields 0 for missing counts, so a row may show "0/0".
            items(licenses) { license ->
                ListItem(
                    headlineContent = { Text(license.optString("product_name")) },
                    supportingContent = {
                        Text("${license.optString("customer_email")} • ${license.optInt("activation_count")}/${license.optInt("max_activations")} • ${license.optString("status")}")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showDetail(license) },
                    trailingContent = {
                        if (license.optString("status") == "active") {
                            // Reset and revoke are offered only when status equals exactly
                            // "active". Any other status is shown as plain text instead.
                            Row {
                                TextButton(onClick = {
                                    scope.launch {
                                        // The list reloads whether or not the reset succeeded, and
                                        // the snackbar is shown after the reload finishes.
                                        val res = appState.api.adminLicenseReset(license.optInt("id"))
                                        load()
                                        snackbarHostState.showSnackbar(if (res.optBoolean("ok")) "Aktivasyonlar sıfırlandı." else res.optString("message", "İşlem başarısız."))
                                    }
                                }) { Text("Sıfırla") }
                                TextButton(onClick = {
                                    scope.launch {
                                        // As with reset, the reload and snackbar follow whatever
                                        // result the revoke call returns.
                                        val res = appState.api.adminLicenseRevoke(license.optInt("id"), "")
                                        load()
                                        snackbarHostState.showSnackbar(if (res.optBoolean("ok")) "Lisans iptal edildi." else res.optString("message", "İşlem başarısız."))
                                    }
                                }) { Text("İptal") }
                            }
                        } else {
                            Text(license.optString("status"), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                )
                // A divider follows every row, the last one included.
                HorizontalDivider()
            }
        }
    }
}
