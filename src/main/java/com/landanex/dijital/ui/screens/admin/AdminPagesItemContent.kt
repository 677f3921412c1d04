/*
 * Renders one row of an admin list of pages, each page held as a JSONObject, for use inside a lazy
 * list. The class holds the shared Compose states, and invoke picks the item at the given index.
 * The helper functions below build the row's click action, headline, supporting line and delete
 * button. Clicking a row puts the page into the editing state and shows the form. Deleting calls
 * the admin API, then passes the loading and pages states to loadAdminPages.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.landanex.dijital.state.AppState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class AdminPagesItemContent(
    private val items: List<JSONObject>,
    private val editingState: MutableState<JSONObject?>,
    private val showFormState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val appState: AppState,
    private val loadingState: MutableState<Boolean>,
    private val pagesState: MutableState<List<JSONObject>>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an index outside that range throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // Keyed on item, so the click lambda is built again only when a different object sits at
        // this index.
        val onItemClick = remember(item) {
            AdminPagesClick(item, editingState, showFormState)
        }
        ListItem(
            modifier =
                Modifier.clickable(
                    onClick = onItemClick,
                ),
            headlineContent = AdminPagesHeadline(item),
            supportingContent = AdminPagesSupporting(item),
            trailingContent =
                AdminPagesTrailing(
                    coroutineScope,
                    appState,
                    item,
                    loadingState,
                    pagesState,
                ),
        )
    }
}

/**
 * The editing value is set before the form is shown, so the form opens with this page.
 */
private fun AdminPagesClick(page: JSONObject, editing: MutableState<JSONObject?>, showForm: MutableState<Boolean>) =
    { editing.value = page; showForm.value = true }

private fun AdminPagesHeadline(page: JSONObject): @Composable () -> Unit = { Text(page.optString("title")) }

/**
 * A missing is_published counts as 1, and any nonzero value reads as published; for example, slug
 * "about" with is_published 0 shows "/about · Taslak".
 */
private fun AdminPagesSupporting(page: JSONObject): @Composable () -> Unit =
    { Text("/${page.optString("slug")} · ${if (page.optInt("is_published", 1) != 0) "Yayında" else "Taslak"}") }

/**
 * Inside the launched coroutine, the reload starts only after adminPageDelete returns.
 */
private fun AdminPagesTrailing(
    scope: CoroutineScope,
    appState: AppState,
    page: JSONObject,
    loading: MutableState<Boolean>,
    pages: MutableState<List<JSONObject>>,
): @Composable () -> Unit = {
    IconButton(onClick = { scope.launch { appState.api.adminPageDelete(page.optInt("id")); loadAdminPages(appState, loading, pages) } }) {
        Icon(Icons.Default.Delete, contentDescription = "Sil", tint = MaterialTheme.colorScheme.error)
    }
}
