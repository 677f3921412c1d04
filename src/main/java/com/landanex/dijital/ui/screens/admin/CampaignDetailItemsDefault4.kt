package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.landanex.dijital.state.AppState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Content of one entry row in the campaign detail list.
class CampaignDetailItemsDefault4(
    internal val `$items`: List<JSONObject>,
    internal val `$isIhale`: Boolean,
    internal val `$scope`: CoroutineScope,
    internal val `$appState`: AppState,
    internal val `$campaignId`: Int,
    internal val `$loading$delegate`: MutableState<Boolean>,
    internal val `$campaign$delegate`: MutableState<JSONObject>,
    internal val `$entries$delegate`: MutableState<List<JSONObject>>,
) {

    @Composable
    operator fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
    ) {
        // index must lie within $items; get throws otherwise.
        val entry: JSONObject = this.`$items`.get(index);
        // Each row remembers its own menu flag, starting closed, so opening one row's menu leaves
        // the others shut.
        val menuOpen: MutableState<Boolean> = remember { mutableStateOf(false) };
        ListItem(
            headlineContent = { CampaignDetailHeadline(entry)() },
            supportingContent = { CampaignDetailSupporting(entry, `$isIhale`)() },
            trailingContent = {
                CampaignDetailMenuLambda(menuOpen, entry, `$scope`, `$appState`, `$campaignId`, `$loading$delegate`, `$campaign$delegate`, `$entries$delegate`)()
            },
        );
    }

}
