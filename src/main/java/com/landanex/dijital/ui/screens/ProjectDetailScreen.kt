/*
 * Shows one project fetched from the API, its files with request or download actions, its past
 * requests and a form for sending a new request. The suspend function load fills the remembered
 * screen state. It runs when projectId changes, and again after a successful file request or sent
 * request, so the lists match the server. Each action launches on the composition's coroutine
 * scope, sets a busy flag before the call and clears it when the response arrives, then reports
 * through the shared snackbar. Every response is a JSONObject whose "ok" flag decides success and
 * whose optional "message" text is shown to the user.
 */
package com.landanex.dijital.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each pair holds the code sent to the server (first) and the label shown in the dropdown
 * (second); index 0 is the initial selection.
 */
private val requestTypes = listOf(
    "revizyon" to "Revizyon Talebi",
    "versiyon_yukseltme" to "Versiyon Yükseltme",
    "hata_bildirimi" to "Hata Bildirimi",
    "diger" to "Diğer",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectDetailScreen(appState: AppState, navController: NavHostController, projectId: Int) {
    // Loading starts true, so the first frame shows the spinner instead of reading a project that
    // is still null.
    var loading by remember { mutableStateOf(true) }
    var project by remember { mutableStateOf<JSONObject?>(null) }
    var requests by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var files by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    var messageText by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Holds a whole pair from requestTypes: the text field shows its second value, while send
    // submits its first.
    var selectedType by remember { mutableStateOf(requestTypes[0]) }
    var expanded by remember { mutableStateOf(false) }

    // Id of the file whose purchase/download is in progress, -1 when none.
    var busyFileId by remember { mutableIntStateOf(-1) }

    // Coroutines launched here are cancelled when this screen leaves the composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // While loading is true the content is replaced by LoadingCenter. On "ok", both "project" and
    // "requests" are read with getJSONObject/getJSONArray, so both keys are expected, while
    // "files" may be absent. On failure, only error is set, and earlier project and list values
    // stay in place; error is cleared only by a later successful load.
    suspend fun load() {
        loading = true
        val res = appState.api.projectDetail(projectId)
        if (res.optBoolean("ok")) {
            project = res.getJSONObject("project")
            requests = res.getJSONArray("requests").toJsonObjectList()
            files = res.optJSONArray("files")?.toJsonObjectList() ?: emptyList()
            error = null
        } else {
            // The fallback text is used only when the response has no "message".
            error = res.optString("message", "Proje yüklenemedi.")
        }
        loading = false
    }

    // busyFileId is set before launching, so the row's button is already disabled on the next
    // frame. On success the screen reloads so the file's "purchased" flag is refreshed, which
    // swaps its button from request to download.
    fun purchaseFile(fileId: Int) {
        busyFileId = fileId
        scope.launch {
            val res = appState.api.projectFilePurchase(projectId, fileId)
            // This is cleared before showSnackbar because that call suspends until the snackbar is
            // dismissed; clearing it afterwards would keep the button disabled for as long as the
            // message is visible.
            busyFileId = -1
            snackbarHostState.showSnackbar(
                res.optString("message", if (res.optBoolean("ok")) "Talep alındı." else "Hata oluştu.")
            )
            if (res.optBoolean("ok")) load()
        }
    }

    // This asks the server for a download link and hands "download_url" to the system as an
    // ACTION_VIEW intent, so another app opens it. No reload follows.
    fun downloadFile(fileId: Int) {
        busyFileId = fileId
        scope.launch {
            val res = appState.api.projectFileDownloadToken(projectId, fileId)
            busyFileId = -1
            if (res.optBoolean("ok")) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(res.optString("download_url"))))
            } else {
                snackbarHostState.showSnackbar(res.optString("message", "İndirme başarısız."))
            }
        }
    }

    fun send() {
        // A blank or whitespace-only message returns here without calling the API, even though the
        // send button stays enabled.
        if (messageText.isBlank()) return
        sending = true
        scope.launch {
            // The type code, not the label, is sent, and the message is trimmed only at this
            // point; for example, "  hata  " is sent as "hata".
            val res = appState.api.createProjectRequest(projectId, selectedType.first, messageText.trim())
            sending = false
            if (res.optBoolean("ok")) {
                messageText = ""
                snackbarHostState.showSnackbar("Talebiniz gönderildi.")
                // showSnackbar suspends until it is dismissed, so the reload that shows the new
                // request starts only after the snackbar closes.
                load()
            } else {
                snackbarHostState.showSnackbar(res.optString("message", "Talep gönderilemedi."))
            }
        }
    }

    // Keyed by projectId, this effect runs once on entry and restarts, cancelling any running
    // load, if projectId changes.
    LaunchedEffect(projectId) { load() }

    Scaffold(
        topBar = { TopAppBar(title = { Text(project?.optString("name") ?: "Proje") }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { pad ->
        when {
            loading -> LoadingCenter()
            error != null -> ErrorCenter(error!!)
            else -> {
                val p = project!!
                LazyColumn(
                    modifier = Modifier.padding(pad).fillMaxSize().padding(16.dp),
                ) {
                    item {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                // The version is prefixed with "v"; a stored "2.1" is shown as
                                // "Sürüm: v2.1".
                                Text("Sürüm: v${p.optString("version")}", fontWeight = FontWeight.Bold)
                                Text("Durum: ${projectStatusLabel(p.optString("status"))}")
                                val url = p.optString("project_url", "")
                                // The address line is hidden when "project_url" is missing or
                                // blank.
                                if (url.isNotBlank()) Text("Adres: $url")
                            }
                        }

                        // The files heading appears only when there is at least one file.
                        if (files.isNotEmpty()) {
                            Spacer(Modifier.height(16.dp))
                            Text("Uygulamalarım", fontWeight = FontWeight.Bold)
                        }
                    }

                    items(files) { f ->
                        val fileId = f.optInt("id")
                        Spacer(Modifier.height(8.dp))
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(f.optString("name"), fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(8.dp))
                                if (f.optBoolean("purchased")) {
                                    // Only the row whose id equals busyFileId is disabled. Other
                                    // rows remain clickable, and starting one overwrites
                                    // busyFileId.
                                    Button(onClick = { downloadFile(fileId) }, enabled = busyFileId != fileId) {
                                        Text("İndir")
                                    }
                                } else {
                                    Button(onClick = { purchaseFile(fileId) }, enabled = busyFileId != fileId) {
                                        Text("Talep Et")
                                    }
                                }
                            }
                        }
                    }

                    item {
                        Spacer(Modifier.height(16.dp))
                        Text("Taleplerim", fontWeight = FontWeight.Bold)
                        // Shown instead of a list when the server returned no requests.
                        if (requests.isEmpty()) Text("Henüz talep göndermediniz.")
                    }

                    items(requests) { r ->
                        Spacer(Modifier.height(8.dp))
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                // The type string is displayed exactly as received; requestTypes
                                // labels are used only in the dropdown.
                                Text(r.optString("type"), fontWeight = FontWeight.Bold)
                                Text(r.optString("message"))
                                Text(requestStatusLabel(r.optString("status")))
                            }
                        }
                    }

                    item {
                        Spacer(Modifier.height(24.dp))
                        Text("Yeni Talep Gönder", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // The read-only field is the menu anchor, so tapping it toggles expanded;
                        // choosing an item stores its pair and closes the menu.
                        ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                            OutlinedTextField(
                                value = selectedType.second,
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Talep Türü") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                            )
                            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                requestTypes.forEach { t ->
                                    DropdownMenuItem(
                                        text = { Text(t.second) },
                                        onClick = {
                                            selectedType = t
                                            expanded = false
                                        },
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(
                            value = messageText,
                            onValueChange = { messageText = it },
                            label = { Text("Mesajınız") },
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 4,
                        )
                        Spacer(Modifier.height(12.dp))
                        // This is disabled only while a send is in flight, which blocks duplicate
                        // submissions.
                        FilledTonalButton(onClick = ::send, enabled = !sending, modifier = Modifier.fillMaxWidth()) {
                            Icon(Icons.Filled.Send, contentDescription = null)
                            Spacer(Modifier.height(0.dp))
                            Text(if (sending) "Gönderiliyor..." else "Talebi Gönder")
                        }
                    }
                }
            }
        }
    }
}
