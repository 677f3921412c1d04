/*
 * Renders one campaign row in the admin list from a JSONObject and wires its two actions. Tapping
 * the row stores the campaign in editing and raises showForm, so the caller's form can open with
 * that campaign. The trash button launches a coroutine in the given scope. That coroutine deletes
 * the campaign by its id and then calls loadAdminCampaigns with loading and campaigns to refresh
 * the list.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.landanex.dijital.state.AppState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

// Row content for a single campaign in the admin campaigns list.
@Composable
fun LazyItemScope.AdminCampaignsItemContent(
    items: List<JSONObject>,
    index: Int,
    editing: MutableState<JSONObject?>,
    showForm: MutableState<Boolean>,
    scope: CoroutineScope,
    appState: AppState,
    loading: MutableState<Boolean>,
    campaigns: MutableState<List<JSONObject>>,
) {
    // index must lie within items; otherwise this line throws.
    val c = items[index]
    // remember(c) keeps the same click lambda across recompositions until the row's campaign
    // object changes.
    ListItem(
        headlineContent = { CampaignHeadline(c) },
        supportingContent = { CampaignSupporting(c) },
        trailingContent = { CampaignTrailing(scope, appState, c, loading, campaigns) },
        modifier = Modifier.clickable(onClick = remember(c) { CampaignClickAction(c, editing, showForm) }),
    )
}

@Composable
private fun CampaignHeadline(c: JSONObject) = Text(c.optString("name"))

/**
 * A campaign counts as active only when is_active reads as exactly 1. optInt gives 0 for a missing
 * or non-numeric value, so such rows show Pasif.
 */
@Composable
private fun CampaignSupporting(c: JSONObject) =
    Text("Bütçe: ${c.optString("budget")} · ${if (c.optInt("is_active") == 1) "Aktif" else "Pasif"}")

/**
 * The reload runs in the same coroutine, after adminCampaignDelete returns.
 */
@Composable
private fun CampaignTrailing(scope: CoroutineScope, appState: AppState, c: JSONObject, loading: MutableState<Boolean>, campaigns: MutableState<List<JSONObject>>) =
    IconButton(onClick = { scope.launch { appState.api.adminCampaignDelete(c.optInt("id")); loadAdminCampaigns(appState, loading, campaigns) } }) {
        Icon(Icons.Default.Delete, contentDescription = "Sil")
    }

/**
 * Builds and returns the lambda without running it. editing is assigned before showForm.
 */
private fun CampaignClickAction(c: JSONObject, editing: MutableState<JSONObject?>, showForm: MutableState<Boolean>) =
    { editing.value = c; showForm.value = true }
