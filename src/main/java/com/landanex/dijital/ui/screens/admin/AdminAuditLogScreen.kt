/*
 * Lists audit log entries from appState.api.adminAuditLog, optionally narrowed by an action text
 * typed in the filter field. One local load function serves both the first fetch, which
 * LaunchedEffect starts once, and each tap on the filter button. It sets the loading flag around
 * the request, so a spinner stands in for the list meanwhile. Each row shows the entry's time,
 * action, user and details.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AdminAuditLogScreen(appState: AppState) {
    // An empty action lists every entry.
    var action by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var logs by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val scope = rememberCoroutineScope()

    // load reads action when it is called, so the filter applies only when the button is pressed,
    // not while the user types.
    suspend fun load() {
        loading = true
        val res = appState.api.adminAuditLog(action.trim())
        // On a failed reply logs keeps its earlier contents, so an error leaves the last list on
        // screen instead of emptying it.
        if (res.optBoolean("ok")) logs = res.getJSONArray("logs").toJsonObjectList()
        loading = false
    }

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = { TopAppBar(title = { Text("Denetim Kaydı") }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(action, { action = it }, Modifier.weight(1f), label = { Text("İşlem") })
                TextButton(onClick = { scope.launch { load() } }) { Text("Filtrele") }
            }
            if (loading) LoadingCenter()
            else LazyColumn(Modifier.fillMaxSize()) {
                // optString gives "" for a missing field, so an entry without user_name shows " —
                // " followed by its details.
                items(logs) { l ->
                    ListItem(
                        overlineContent = { Text(l.optString("created_at")) },
                        headlineContent = { Text(l.optString("action")) },
                        supportingContent = { Text("${l.optString("user_name")} — ${l.optString("details")}") },
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}
