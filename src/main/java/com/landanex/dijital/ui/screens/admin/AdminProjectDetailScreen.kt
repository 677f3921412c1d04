/*
 * Shows an admin's editable view of one project and its customer requests, which are loaded from
 * appState.api when the screen enters composition. The screen's state lives in remembered
 * MutableState holders. These are passed by reference to loadProjectDetail and the save helpers,
 * which update the UI by writing into them. While isLoading is true the list is replaced by
 * LoadingCenter. Whenever selectedRequest holds a request, a reply dialog is composed with its own
 * state seeded from that request.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Pairs of API code and display label: the first element is what gets compared with and sent as
 * the project status, and the second is what the dropdown shows. Index 0 is the fallback for any
 * status that matches no entry.
 */
private val projectStatuses = listOf(
    "gelistiriliyor" to "Geliştiriliyor",
    "teslim_edildi" to "Teslim Edildi",
    "revizyonda" to "Revizyonda",
    "arsivlendi" to "Arşivlendi"
)

/**
 * Code-to-label pairs for request status, used the same way as projectStatuses. They are internal,
 * so other files in the module can read them.
 */
internal val requestStatuses = listOf(
    "acik" to "Açık",
    "inceleniyor" to "İnceleniyor",
    "tamamlandi" to "Tamamlandı",
    "reddedildi" to "Reddedildi"
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminProjectDetailScreen(appState: AppState, projectId: Int) {
    // Starts as true so the first frame shows the loading indicator rather than an empty form
    // before loadProjectDetail finishes.
    val isLoading = remember { mutableStateOf(true) }
    val project = remember { mutableStateOf<JSONObject?>(null) }
    val requests = remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // The editable form fields are held apart from the project JSON, so typing never touches the
    // loaded object. A reload overwrites them with server values.
    val projectUrl = remember { mutableStateOf("") }
    val version = remember { mutableStateOf("") }
    // Defaults to the first project status until loadProjectDetail maps the server's status code
    // onto a pair.
    val status = remember { mutableStateOf(projectStatuses[0]) }

    // Despite its name, this flag only drives whether the project status dropdown is expanded.
    val showStatusDialog = remember { mutableStateOf(false) }
    // A non-null value composes the reply dialog below, and setting it back to null removes the
    // dialog.
    val selectedRequest = remember { mutableStateOf<JSONObject?>(null) }

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Runs on first composition and restarts when projectId changes, which cancels any load still
    // running for the previous id.
    LaunchedEffect(projectId) {
        loadProjectDetail(appState, projectId, isLoading, project, requests, projectUrl, version, status)
    }

    // Dialog for answering the selected customer request
    selectedRequest.value?.let { req ->
        val statusState = remember { mutableStateOf(requestStatuses.firstOrNull { it.first == req.optString("status") } ?: requestStatuses[0]) }
        // These holders are seeded from req when the dialog enters composition. They are dropped
        // when selectedRequest becomes null, so closing the dialog discards any unsaved edits. An
        // unknown request status shows as the first entry of requestStatuses.
        val statusMenuExpanded = remember { mutableStateOf(false) }
        val reply = remember { mutableStateOf(req.optString("admin_reply")) }
        AlertDialog(
            onDismissRequest = { selectedRequest.value = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The save is launched in the remembered scope so the click handler
                        // returns at once. It receives every screen state holder, so it can
                        // refresh the project as well as the dialog.
                        saveAdminProjectReply(appState, req, statusState, reply, selectedRequest, projectId, isLoading, project, requests, projectUrl, version, status)
                    }
                }) { Text("Tamam") }
            },
            dismissButton = {
                TextButton(onClick = { selectedRequest.value = null }) { Text("Kapat") }
            },
            title = { Text("Talep") },
            text = {
                Column {
                    Text(req.optString("message"))
                    Spacer(modifier = Modifier.height(12.dp))
                    // This uses its own expansion flag, so opening the dialog's menu does not
                    // affect the project status dropdown behind it.
                    ExposedDropdownMenuBox(expanded = statusMenuExpanded.value, onExpandedChange = { statusMenuExpanded.value = it }) {
                        // The field is read-only and ignores input, so the status can only change
                        // through the menu items below, which keeps it one of the listed pairs.
                        OutlinedTextField(
                            value = statusState.value.second,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Durum") },
                            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(statusMenuExpanded.value) }
                        )
                        ExposedDropdownMenu(expanded = statusMenuExpanded.value, onDismissRequest = { statusMenuExpanded.value = false }) {
                            requestStatuses.forEach { item ->
                                DropdownMenuItem(text = { Text(item.second) }, onClick = { statusState.value = item; statusMenuExpanded.value = false })
                            }
                        }
                    }
                    OutlinedTextField(value = reply.value, onValueChange = { reply.value = it }, label = { Text("Yanıt") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                }
            }
        )
    }

    // The fallback title applies only while project is null; a loaded project without a name
    // yields an empty title from optString.
    Scaffold(topBar = { TopAppBar(title = { Text(project.value?.optString("name") ?: "Proje") }) }, snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        if (isLoading.value) {
            LoadingCenter()
        } else {
            // The Scaffold's inner padding is applied first so the content clears the top bar,
            // then a further 16dp inset is added.
            LazyColumn(modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp)) {
                item {
                    Text("Müşteri: ${project.value?.optString("user_name")} (${project.value?.optString("user_email")})")
                    Spacer(modifier = Modifier.height(16.dp))
                    OutlinedTextField(value = projectUrl.value, onValueChange = { projectUrl.value = it }, label = { Text("Proje URL") }, modifier = Modifier.fillMaxWidth())
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(value = version.value, onValueChange = { version.value = it }, label = { Text("Versiyon") }, modifier = Modifier.fillMaxWidth())
                    Spacer(modifier = Modifier.height(12.dp))
                    ExposedDropdownMenuBox(expanded = showStatusDialog.value, onExpandedChange = { showStatusDialog.value = it }) {
                        OutlinedTextField(
                            value = status.value.second,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Durum") },
                            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(showStatusDialog.value) }
                        )
                        ExposedDropdownMenu(expanded = showStatusDialog.value, onDismissRequest = { showStatusDialog.value = false }) {
                            projectStatuses.forEach { item ->
                                DropdownMenuItem(text = { Text(item.second) }, onClick = { status.value = item; showStatusDialog.value = false })
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // SaveProjectAction is given the same state holders that saveProjectDetail
                    // takes, and whatever it returns is used directly as the click handler.
                    FilledTonalButton(onClick = SaveProjectAction(scope, appState, projectId, snackbarHostState, projectUrl, version, status, isLoading, project, requests), modifier = Modifier.fillMaxWidth()) {
                        Text("Kaydet")
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    Text("Müşteri Talepleri")
                    // The empty-list message sits inside the header item, so it appears under the
                    // section title only when there are no requests.
                    if (requests.value.isEmpty()) {
                        Text("Henüz talep yok.")
                    }
                }
                // Items are keyed by index, and each row receives the whole list plus
                // selectedRequest.
                items(requests.value.size) {
                    AdminProjectDetailItem(requests.value, selectedRequest)(this, it)
                }
            }
        }
    }
}

/**
 * Fetches the project and fills every screen state holder from the response. Both the first load
 * and the reload after a save go through here.
 */
internal suspend fun loadProjectDetail(
    appState: AppState,
    projectId: Int,
    isLoading: MutableState<Boolean>,
    project: MutableState<JSONObject?>,
    requests: MutableState<List<JSONObject>>,
    projectUrl: MutableState<String>,
    version: MutableState<String>,
    status: MutableState<Pair<String, String>>
) {
    // Reset to true on every call, so a reload after saving also hides the form behind the loading
    // indicator until the response arrives.
    isLoading.value = true
    val res = appState.api.adminProjectShow(projectId)
    // When ok is false, all holders keep their previous values and only the loading flag is
    // cleared.
    if (res.optBoolean("ok")) {
        // An ok response must carry both keys, because getJSONObject and getJSONArray throw
        // JSONException when a key is absent.
        project.value = res.getJSONObject("project")
        requests.value = res.getJSONArray("requests").toJsonObjectList()
        project.value?.let {
            projectUrl.value = it.optString("project_url")
            version.value = it.optString("version")
            // For example, a status of "revizyonda" selects the pair ("revizyonda", "Revizyonda"),
            // while a missing or unrecognised value falls back to the first entry.
            status.value = projectStatuses.firstOrNull { item -> item.first == it.optString("status") }
                ?: projectStatuses[0]
        }
    }
    isLoading.value = false
}

/**
 * Sends the edited fields in a coroutine in the given scope, reports the outcome in a snackbar,
 * then reloads the project so the form shows what the server stored.
 */
internal fun saveProjectDetail(
    scope: CoroutineScope,
    appState: AppState,
    projectId: Int,
    snackbarHostState: SnackbarHostState,
    projectUrl: MutableState<String>,
    version: MutableState<String>,
    status: MutableState<Pair<String, String>>,
    isLoading: MutableState<Boolean>,
    project: MutableState<JSONObject?>,
    requests: MutableState<List<JSONObject>>
) {
    scope.launch {
        // URL and version are trimmed before sending, and the status goes out as its code, not its
        // display label.
        val body = JSONObject()
            .put("project_url", projectUrl.value.trim())
            .put("version", version.value.trim())
            .put("status", status.value.first)
        val res = appState.api.adminProjectUpdate(projectId, body)
        // showSnackbar suspends until the snackbar is dismissed or times out, so the reload below
        // only starts after the message has gone.
        snackbarHostState.showSnackbar(if (res.optBoolean("ok")) "Kaydedildi." else "Hata oluştu.")
        // The reload runs whether or not the update succeeded, so any edits that were not saved
        // are replaced by the server's current values.
        loadProjectDetail(appState, projectId, isLoading, project, requests, projectUrl, version, status)
    }
}
