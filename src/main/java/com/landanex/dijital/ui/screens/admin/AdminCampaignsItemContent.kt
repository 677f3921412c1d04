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

// Row content for a single campaign in the admin campaigns list.
@Composable
private fun LazyItemScope.AdminCampaignsItemContent(
    items: List<Any?>,
    index: Int,
    editing: MutableState<Any?>,
    showForm: MutableState<Any?>,
    scope: CoroutineScope,
    appState: AppState,
    loading: MutableState<Any?>,
    campaigns: MutableState<Any?>,
) {
    // Every element must be a non-null JSONObject and index must lie within items; otherwise this
    // line throws.
    val c = items[index] as JSONObject
    // The click handler is kept across recompositions and rebuilt only when a different object
    // arrives at this index.
    ListItem(
        headlineContent = { CampaignHeadline(c) },
        supportingContent = { CampaignSupporting(c) },
        trailingContent = { CampaignTrailing(scope, appState, c, loading, campaigns) },
        modifier = Modifier.clickable(onClick = remember(c) { CampaignClickAction(c, editing, showForm) }),
    )
}
