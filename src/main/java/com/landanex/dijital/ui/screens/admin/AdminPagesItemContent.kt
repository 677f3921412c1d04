package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.landanex.dijital.state.AppState

import kotlinx.coroutines.CoroutineScope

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
        // Index must be within items; the lazy list's item count has to come from this same list.
        val item = items[index]
        // Keyed on item so a row that is reused for a different item gets a new click handler
        // instead of one that still edits the old item.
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
