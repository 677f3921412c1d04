/*
 * Shows an admin list of pages fetched from the API and lets the user create or edit one in a
 * dialog. On first composition a LaunchedEffect runs loadAdminPages, which fills the pages state
 * and toggles loading. The toolbar action clears editing and opens the dialog in create mode.
 * Confirming calls savePage, and when the response has ok set it closes the dialog and reloads the
 * list. The loading, pages, editing and showDialog states are also passed to AdminPagesItemContent
 * for each row.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AdminPagesScreen(appState: AppState) {
    // Starts as true so the spinner shows before the first fetch finishes.
    val loading = remember { mutableStateOf(true) }
    val pages = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once while the screen stays in composition, not again on each
    // recomposition.
    LaunchedEffect(Unit) { loadAdminPages(appState, loading, pages) }

    if (showDialog.value) {
        // These remembers sit inside the showDialog branch, so they are dropped when the dialog
        // closes and rebuilt from editing the next time it opens; a new page starts with blank
        // fields.
        val title = remember { mutableStateOf(editing.value?.optString("title") ?: "") }
        val slug = remember { mutableStateOf(editing.value?.optString("slug") ?: "") }
        val content = remember { mutableStateOf(editing.value?.optString("content") ?: "") }
        // Defaults to published when creating a page or when the key is missing; any nonzero value
        // counts as published, so 0 gives false and 2 gives true.
        val published = remember { mutableStateOf((editing.value?.optInt("is_published", 1) ?: 1) != 0) }
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = { TextButton(onClick = {
                scope.launch {
                    // If the response lacks ok set to true, the dialog stays open and the typed
                    // values are kept.
                    if (savePage(appState, title.value, slug.value, content.value, published.value, editing.value).optBoolean("ok")) {
                        showDialog.value = false
                        loadAdminPages(appState, loading, pages)
                    }
                }
            }) { } },
            dismissButton = { TextButton(onClick = { showDialog.value = false }) { } },
            title = { Text(if (editing.value == null) "Yeni Sayfa" else "Sayfayı Düzenle") },
            text = {
                Column {
                    OutlinedTextField(title.value, { title.value = it }, modifier = Modifier.fillMaxWidth(), label = { })
                    OutlinedTextField(slug.value, { slug.value = it }, modifier = Modifier.fillMaxWidth(), label = { })
                    OutlinedTextField(content.value, { content.value = it }, modifier = Modifier.fillMaxWidth(), label = { }, minLines = 4)
                    ListItem(
                        headlineContent = { },
                        trailingContent = { Switch(published.value, { published.value = it }) },
                    )
                }
            },
        )
    }

    // The action sets editing to null before opening the dialog, so the dialog takes its
    // create-mode title and blank fields.
    Scaffold(topBar = { TopAppBar(
        title = { },
        actions = { IconButton(onClick = { editing.value = null; showDialog.value = true }) { } },
    ) }) { padding: PaddingValues ->
        if (loading.value) LoadingCenter() else {
            LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
                // Builds one row per index of the current list, so the rows follow each reload.
                items(pages.value.size) {
                    AdminPagesItemContent(pages.value, editing, showDialog, scope, appState, loading, pages)(this, it)
                }
            }
        }
    }
}

/**
 * Shared by this screen's initial load and the reload after saving.
 */
internal suspend fun loadAdminPages(appState: AppState, loading: MutableState<Boolean>, pages: MutableState<List<JSONObject>>) {
    loading.value = true
    val resp = appState.api.adminPages()
    // When ok is false the previous list is kept, and the spinner is still cleared on the next
    // line.
    if (resp.optBoolean("ok")) pages.value = resp.getJSONArray("pages").toJsonObjectList()
    loading.value = false
}

// The id is sent only when editing; a body without it creates a page.
private suspend fun savePage(appState: AppState, title: String, slug: String, content: String, published: Boolean, editing: JSONObject?): JSONObject {
    val body = JSONObject().put("title", title.trim()).put("slug", slug.trim()).put("content", content).put("is_published", if (published) 1 else 0)
    editing?.let { body.put("id", it.optInt("id")) }
    // Returns the raw response so the caller can check ok itself.
    return appState.api.adminPageSave(body)
}
