/*
 * Shows an admin list of campaigns fetched from the API, with a dialog that creates a new campaign
 * or edits one. The first composition runs load once through loadAdminCampaigns, which raises the
 * loading flag, swaps in the fetched list and lowers the flag. Saving from the dialog calls
 * adminCampaignSave and runs the same load again. The dialog flag, the campaign being edited, the
 * scope and the list state are shared as MutableState objects with AdminCampaignsItemContent, so
 * rows and the top bar drive one dialog.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminCampaignsScreen(appState: AppState) {
    // Starts true so the spinner shows before the first fetch finishes.
    val loading = remember { mutableStateOf(true) }
    val campaigns = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val showDialogState = remember { mutableStateOf(false) }
    // The delegated vars read and write the same MutableState objects that are handed to the rows,
    // so a change from either side reaches both.
    var showDialog by showDialogState
    val editingState = remember { mutableStateOf<JSONObject?>(null) }
    var editing by editingState
    val scope = rememberCoroutineScope()

    // Wrapped as a suspend lambda so the first effect and the save handler share one reload path.
    val load = suspend { loadAdminCampaigns(appState, loading, campaigns) }
    // A Unit key makes this run only when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    if (showDialog) {
        // These remembers live inside the if, so they are dropped when the dialog closes and
        // re-read editing on the next open. When creating, name starts as "" and the budget as
        // "0". When editing a record without a budget, optString gives "".
        var name by remember { mutableStateOf(editing?.optString("name") ?: "") }
        var amount by remember { mutableStateOf(editing?.optString("budget") ?: "0") }
        // Only an explicit 0 marks a campaign as inactive
        var active by remember { mutableStateOf(editing?.optInt("is_active", 1) != 0) }
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // A null editing means create, otherwise its id is sent to update it. A
                        // budget that does not parse, such as "12,5" or empty, is sent as 0.0.
                        val body = JSONObject().put("name", name).put("budget", amount.toDoubleOrNull() ?: 0.0).put("is_active", if (active) 1 else 0)
                        // put adds the id to the same body object and returns it.
                        val j = appState.api.adminCampaignSave(if (editing == null) body else body.put("id", editing!!.optInt("id")))
                        // On a response without ok the dialog stays open with its fields intact
                        // and nothing is reloaded.
                        if (j.optBoolean("ok")) {
                            showDialog = false
                            load()
                        }
                    }
                }) { Text("Kaydet") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("İptal") } },
            title = { Text(if (editing == null) "Yeni Kampanya" else "Kampanyayı Düzenle") },
            text = {
                Column {
                    OutlinedTextField(name, onValueChange = { name = it }, label = { Text("Ad") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(amount, onValueChange = { amount = it }, label = { Text("Bütçe") }, modifier = Modifier.fillMaxWidth())
                    ListItem(headlineContent = { Text("Aktif") }, trailingContent = { Switch(checked = active, onCheckedChange = { active = it }) })
                }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kampanyalar") },
                actions = {
                    IconButton(onClick = {
                        editing = null
                        showDialog = true
                    }) { Icon(Icons.Default.Add, "Yeni") }
                }
            )
        }
    ) { pad ->
        if (loading.value) {
            LoadingCenter()
            // While loading, including reloads after a save, the whole list is replaced by the
            // spinner.
            return@Scaffold
        }
        LazyColumn(modifier = Modifier.padding(pad).fillMaxSize()) {
            // Rows are built by index, each getting the full list plus its position.
            items(campaigns.value.size) {
                AdminCampaignsItemContent(campaigns.value, it, editingState, showDialogState, scope, appState, loading, campaigns)
            }
        }
    }
}

internal suspend fun loadAdminCampaigns(appState: AppState, loading: MutableState<Boolean>, campaigns: MutableState<List<JSONObject>>) {
    loading.value = true
    val j = appState.api.adminCampaigns()
    // When ok is absent the previous list is kept, but loading is still cleared below.
    if (j.optBoolean("ok")) campaigns.value = j.getJSONArray("campaigns").toJsonObjectList()
    loading.value = false
}
