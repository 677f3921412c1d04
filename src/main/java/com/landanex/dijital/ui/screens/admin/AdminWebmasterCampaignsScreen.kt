/*
 * Two admin screens for webmaster campaigns: a list where campaigns can be created, edited in a
 * dialog or opened, and a detail view of one campaign's entries, each with a status menu. Each
 * screen keeps its data in remembered Compose state, filled by a local suspend load() that runs
 * once through LaunchedEffect(Unit). load() runs again after a successful save or status change,
 * so the screen shows the server's current data rather than patching it locally. Every API reply
 * is a JSONObject checked through its "ok" flag; when "ok" is false the previous data stays on
 * screen.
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
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.navigation.NavHostController
import com.landanex.dijital.Routes
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Status values offered in the detail screen's per-entry menu; the chosen string is sent unchanged
 * to adminWebmasterCampaignEntryStatus.
 */
private val ENTRY_STATUSES = listOf("bekliyor", "onaylandi", "reddedildi", "kazandi")

// ----------------------------------------------------------- Campaign list

@Composable
fun AdminWebmasterCampaignsScreen(appState: AppState, navController: NavHostController) {
    // Starts true so the spinner shows until the first load() finishes.
    var loading by remember { mutableStateOf(true) }
    var campaigns by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // A null value makes the dialog create a new campaign; a non-null value makes it edit that
    // campaign, and its id is added to the saved body.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var showDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // When "ok" is false, campaigns keeps its earlier value and only the loading flag is cleared.
    suspend fun load() {
        loading = true
        val r = appState.api.adminWebmasterCampaigns()
        if (r.optBoolean("ok")) campaigns = r.getJSONArray("campaigns").toJsonObjectList()
        loading = false
    }

    // The Unit key makes the fetch run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    if (showDialog) {
        // These remember calls have no keys, but this block leaves composition whenever showDialog
        // is false, so each opening seeds the fields again from selected. optString returns "" for
        // a missing key, so the fallbacks apply only to a new campaign; an edited campaign without
        // "type" starts with type "".
        var title by remember { mutableStateOf(selected?.optString("title") ?: "") }
        var description by remember { mutableStateOf(selected?.optString("description") ?: "") }
        var type by remember { mutableStateOf(selected?.optString("type") ?: "kampanya") }
        var status by remember { mutableStateOf(selected?.optString("status") ?: "taslak") }
        var typeMenu by remember { mutableStateOf(false) }
        var statusMenu by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(if (selected == null) "Yeni Kampanya" else "Kampanyayı Düzenle") },
            text = {
                Column {
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        label = { Text("Başlık") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it },
                        label = { Text("Açıklama") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The button label shows the current choice, and the menu limits type to
                    // exactly two values.
                    TextButton(onClick = { typeMenu = true }) { Text("Tür: $type") }
                    DropdownMenu(expanded = typeMenu, onDismissRequest = { typeMenu = false }) {
                        DropdownMenuItem(text = { Text("kampanya") }, onClick = {
                            type = "kampanya"; typeMenu = false
                        })
                        DropdownMenuItem(text = { Text("ihale") }, onClick = {
                            type = "ihale"; typeMenu = false
                        })
                    }
                    // Status is limited to three values here, separate from the entry statuses in
                    // ENTRY_STATUSES.
                    TextButton(onClick = { statusMenu = true }) { Text("Durum: $status") }
                    DropdownMenu(expanded = statusMenu, onDismissRequest = { statusMenu = false }) {
                        DropdownMenuItem(text = { Text("taslak") }, onClick = {
                            status = "taslak"; statusMenu = false
                        })
                        DropdownMenuItem(text = { Text("aktif") }, onClick = {
                            status = "aktif"; statusMenu = false
                        })
                        DropdownMenuItem(text = { Text("kapandi") }, onClick = {
                            status = "kapandi"; statusMenu = false
                        })
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Copying the delegated var into a val lets the null check smart-cast, and
                        // it fixes the target at click time even if selected changes during the
                        // request.
                        val edit = selected
                        // Only title and description are trimmed; type and status are sent exactly
                        // as picked from the menus.
                        val body = JSONObject().put("title", title.trim()).put("description", description.trim())
                            .put("type", type).put("status", status)
                        // Only edits carry an id; optInt gives 0 if the edited campaign has none.
                        if (edit != null) body.put("id", edit.optInt("id"))
                        val resp = appState.api.adminWebmasterCampaignSave(body)
                        // On failure the dialog stays open with the entered values, so the admin
                        // can press save again.
                        if (resp.optBoolean("ok")) {
                            showDialog = false
                            selected = null
                            // The dialog is closed and selected cleared before reloading, so the
                            // list shows the saved version.
                            load()
                        }
                    }
                }) { Text("Kaydet") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("İptal") } },
        )
    }

    // The add button clears selected before opening the dialog, so the fields start empty with
    // type "kampanya" and status "taslak".
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Webmaster Kampanyaları") },
                actions = {
                    IconButton(onClick = { selected = null; showDialog = true }) {
                        Icon(Icons.Filled.Add, contentDescription = "Yeni Kampanya")
                    }
                },
            )
        },
    ) { padding ->
        if (loading) LoadingCenter() else LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // Rows are placed by position without keys. Example subtitle: type "ihale", status
            // "aktif", entry_count 3 gives "ihale · aktif · 3 teklif"; for other types the count
            // is left out. The edit button sets selected to this row before opening the dialog.
            items(campaigns) { c ->
                ListItem(
                    headlineContent = { Text(c.optString("title")) },
                    supportingContent = {
                        Text(
                            "${c.optString("type")} · ${c.optString("status")}"
                                + (if (c.optString("type") == "ihale") " · ${c.optInt("entry_count")} teklif" else ""),
                        )
                    },
                    trailingContent = {
                        IconButton(onClick = { selected = c; showDialog = true }) {
                            Icon(Icons.Filled.Edit, contentDescription = "Düzenle")
                        }
                    },
                    modifier = Modifier.clickable {
                        // optInt yields 0 when the id is absent, giving the route
                        // "admin/webmaster-campaign/0".
                        navController.navigate(Routes.adminWebmasterCampaignDetail(c.optInt("id")))
                    },
                )
                HorizontalDivider()
            }
        }
    }
}

// ----------------------------------------------------------- Campaign detail

@Composable
fun AdminWebmasterCampaignDetailScreen(appState: AppState, campaignId: Int) {
    // Starts true so the spinner shows before the campaign and its entries arrive.
    var loading by remember { mutableStateOf(true) }
    var campaign by remember { mutableStateOf<JSONObject?>(null) }
    var entries by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val scope = rememberCoroutineScope()

    // Campaign and entries are replaced together, only when "ok" is true; otherwise both keep
    // their earlier values.
    suspend fun load() {
        loading = true
        val r = appState.api.adminWebmasterCampaignShow(campaignId)
        if (r.optBoolean("ok")) {
            campaign = r.getJSONObject("campaign")
            entries = r.getJSONArray("entries").toJsonObjectList()
        }
        loading = false
    }

    // The Unit key fetches the campaign given by campaignId once, when the screen enters
    // composition.
    LaunchedEffect(Unit) { load() }

    // The title falls back to "Kampanya" until a campaign has loaded, or if none loads.
    Scaffold(
        topBar = { TopAppBar(title = { Text(campaign?.optString("title") ?: "Kampanya") }) },
    ) { padding ->
        if (loading) {
            LoadingCenter()
        } else {
            // The campaign type decides what each row's subtitle shows: the offer amount for
            // "ihale", otherwise the entry status.
            val isIhale = campaign?.optString("type") == "ihale"
            LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                // Each row keeps its own remembered statusMenu flag, so opening one row's menu
                // leaves the others closed.
                items(entries) { e ->
                    var statusMenu by remember { mutableStateOf(false) }
                    ListItem(
                        headlineContent = { Text(e.optString("display_name")) },
                        supportingContent = {
                            val amount = if (isIhale) {
                                // A missing amount counts as 0.0. Whole numbers drop the decimal
                                // part: 1500.0 prints "1500 ₺" and 1500.5 prints "1500.5 ₺".
                                val a = e.optDouble("amount", 0.0)
                                "Teklif: ${if (a == a.toLong().toDouble()) a.toLong().toString() else a.toString()} ₺"
                            } else {
                                // For non-ihale campaigns the subtitle repeats the status that the
                                // trailing button also shows.
                                e.optString("status")
                            }
                            Text("${e.optString("phone")} · $amount")
                        },
                        trailingContent = {
                            TextButton(onClick = { statusMenu = true }) { Text(e.optString("status")) }
                            DropdownMenu(expanded = statusMenu, onDismissRequest = { statusMenu = false }) {
                                // All four statuses are listed, including the entry's current one;
                                // choosing any of them sends a request.
                                ENTRY_STATUSES.forEach { s ->
                                    DropdownMenuItem(text = { Text(s) }, onClick = {
                                        statusMenu = false
                                        scope.launch {
                                            // The entry id comes from optInt, so a missing id is
                                            // sent as 0.
                                            val r = appState.api.adminWebmasterCampaignEntryStatus(e.optInt("id"), s)
                                            // After a successful change the whole campaign is
                                            // reloaded, which updates this row's button label; on
                                            // failure nothing on screen changes.
                                            if (r.optBoolean("ok")) load()
                                        }
                                    })
                                }
                            }
                        },
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}
