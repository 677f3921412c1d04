/*
 * Shows admins a list of domain registrations from the API and lets them change a registration's
 * status through a bottom sheet. The list loads once when the screen enters composition. Tapping a
 * row stores it in selected, which opens the sheet. Picking a status closes the sheet, sends the
 * update with the row's existing notes, and reloads the list if the call succeeds. StatusBadge
 * uses the same domainStatuses table to turn stored codes into labels.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
 * Pairs each API status code with its Turkish display label. The list order sets the order of
 * options in the sheet, and StatusBadge shows any code not listed here as the raw code.
 */
private val domainStatuses = listOf(
    "pending" to "Beklemede",
    "registered" to "Kayıt Edildi",
    "failed" to "Başarısız",
    "cancelled" to "İptal",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminDomainOrdersScreen(appState: AppState) {
    var loading by remember { mutableStateOf(true) }
    var registrations by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()

    // If the response has no ok flag, the previous list is kept but loading is still cleared, so
    // the spinner goes away either way.
    suspend fun load() {
        loading = true
        val r = appState.api.adminDomainOrders()
        if (r.optBoolean("ok")) registrations = r.getJSONArray("registrations").toJsonObjectList()
        loading = false
    }

    // The Unit key runs the first load only once, when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // The sheet is shown only while selected is non-null. s is the row object captured at tap
    // time, so the update uses that row's id and notes.
    selected?.let { s ->
        ModalBottomSheet(onDismissRequest = { selected = null }) {
            domainStatuses.forEach { (k, l) ->
                ListItem(
                    headlineContent = { Text(l) },
                    modifier = Modifier.clickable {
                        // Clearing selected before the request closes the sheet right away,
                        // whatever the request returns.
                        selected = null
                        scope.launch {
                            // The existing notes are sent back unchanged, so only the status field
                            // changes.
                            val r = appState.api.adminDomainOrderUpdateStatus(s.optInt("id"), k, s.optString("notes"))
                            if (r.optBoolean("ok")) load()
                        }
                    },
                    trailingContent = { if (s.optString("status") == k) Icon(Icons.Filled.Check, null) },
                )
            }
        }
    }

    Scaffold(
        topBar = { CenterAlignedTopAppBar(title = { Text("Domain Siparişleri") }) },
    ) { padding ->
        if (loading) LoadingCenter()
        else LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // Tapping a row stores that same JSONObject in selected, which opens the status sheet
            // for it.
            items(registrations) { r ->
                ListItem(
                    leadingContent = { Icon(Icons.Filled.Language, null, tint = MaterialTheme.colorScheme.primary) },
                    overlineContent = { Text(r.optString("domain")) },
                    headlineContent = { Text(r.optString("name")) },
                    supportingContent = { Text("İletişim: ${r.optString("contact").ifBlank { "-" }}") },
                    trailingContent = { StatusBadge(r.optString("status")) },
                    modifier = Modifier.clickable { selected = r },
                )
            }
        }
    }
}

@Composable
private fun StatusBadge(status: String) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = RoundedCornerShape(8.dp)) {
        // For example, "failed" shows as "Başarısız", while an unlisted code such as "expired" is
        // shown as-is.
        Text(
            domainStatuses.firstOrNull { it.first == status }?.second ?: status,
            Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
