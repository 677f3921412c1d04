/*
 * Shows administrators a list of live-chat sessions fetched through appState.api, with chips that
 * filter by status. Tapping a chip changes statusFilter, which restarts the LaunchedEffect keyed
 * on it; that effect fetches again and replaces the session list. The loading flag switches the
 * body between a spinner, an empty-result message and the list. Each row reads its fields from a
 * raw JSONObject, using defaults, and opens the detail route for its id when tapped.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.landanex.dijital.Routes

import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList

import org.json.JSONObject

/**
 * Each pair is (value sent to the API, chip label). The first value is the empty string, which
 * equals statusFilter's initial value, so that chip starts selected.
 */
private val chatStatuses = listOf("" to "Tümü", "acik" to "Açık", "beklemede" to "Beklemede", "kapali" to "Kapalı")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminLiveChatScreen(appState: AppState, navController: NavHostController) {
    // Starts true so the spinner shows before the first fetch finishes, instead of the
    // empty-result message.
    val loading = remember { mutableStateOf(true) }
    val sessions = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val statusFilter = remember { mutableStateOf("") }

    // Because the effect is keyed on the filter value, choosing another chip cancels a fetch still
    // running and starts a new one with the new status.
    LaunchedEffect(statusFilter.value) {
        // Set before the request so the previous filter's rows are hidden while the new ones load.
        loading.value = true
        val res = appState.api.adminLiveChatSessions(statusFilter.value)
        // Only a response whose ok is true replaces the list; any other response leaves the
        // previously loaded sessions in place.
        if (res.optBoolean("ok")) sessions.value = res.getJSONArray("sessions").toJsonObjectList()
        loading.value = false
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Canlı Sohbet") }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(Modifier.padding(12.dp, 8.dp)) {
                chatStatuses.forEach { (v, l) ->
                    FilterChip(
                        selected = statusFilter.value == v,
                        onClick = { statusFilter.value = v },
                        label = { Text(l) },
                        modifier = Modifier.padding(end = 6.dp)
                    )
                }
            }
            // Loading is checked first, so the empty message appears only after a fetch has
            // finished.
            if (loading.value) {
                LoadingCenter()
            } else if (sessions.value.isEmpty()) {
                Text("Bu filtreye uyan sohbet yok.", Modifier.padding(16.dp))
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(sessions.value.size) { idx ->
                        val s = sessions.value[idx]
                        // A missing or non-numeric id yields 0, so the row would open
                        // admin/canli-destek/0.
                        val id = s.optInt("id")
                        val name = s.optString("visitor_name", "")
                        val email = s.optString("visitor_email", "")
                        // A missing status is shown as beklemede rather than blank.
                        val status = s.optString("status", "beklemede")
                        val unread = s.optInt("admin_unread", 0)
                        val ai = s.optInt("ai_count", 0)
                        // Only the exact value 1 counts as a handover; 0, 2 or a missing field all
                        // give false.
                        val handover = s.optInt("ai_handover", 0) == 1
                        val last = s.optString("last_message", "")
                        
                        // The headline falls back to the email when the name is blank; if both are
                        // empty the headline is empty.
                        ListItem(
                            headlineContent = { Text(text = name.ifBlank { email }) },
                            supportingContent = {
                                Text(
                                    text = last,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            },
                            leadingContent = {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // The status is bold whenever there are unread admin messages.
                                    // For example, admin_unread 3 gives a bold status with "3"
                                    // below it.
                                    Text(
                                        text = status,
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.Normal
                                    )
                                    if (unread > 0) {
                                        Text(text = "$unread", style = MaterialTheme.typography.labelSmall)
                                    }
                                    // Handover takes precedence over the AI count. ai_count 5 with
                                    // ai_handover 1 shows "Canlı", not "AI", and neither badge
                                    // shows when ai_count is 0 and there is no handover.
                                    if (handover) {
                                        Text(text = "Canlı", style = MaterialTheme.typography.labelSmall)
                                    } else if (ai > 0) {
                                        Text(text = "AI", style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            },
                            modifier = Modifier.clickable {
                                // Uses the id read above, so every row opens its own session's
                                // detail screen.
                                navController.navigate(Routes.adminLiveChatDetail(id))
                            }
                        )
                    }
                }
            }
        }
    }
}
