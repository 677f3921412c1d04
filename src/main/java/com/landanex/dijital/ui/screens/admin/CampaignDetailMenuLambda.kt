package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.landanex.dijital.state.AppState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Trailing content of an entry row: a button that opens the entry's action menu.
internal class CampaignDetailMenuLambda(
    val `$menuOpen$delegate`: MutableState<Boolean>,
    val `$entry`: JSONObject,
    val `$scope`: CoroutineScope,
    val `$appState`: AppState,
    val `$campaignId`: Int,
    val `$loading$delegate`: MutableState<Boolean>,
    val `$campaign$delegate`: MutableState<JSONObject>,
    val `$entries$delegate`: MutableState<List<JSONObject>>,
) {

    @Composable
    operator fun invoke() {
        // The Column keeps the button and its menu together, so the menu drops down from the
        // button.
        Column {
            // Opening only sets the shared flag; the DropdownMenu below reads it as expanded, and
            // dismissing clears it.
            TextButton(onClick = remember { { `$menuOpen$delegate`.value = true } }) {
                CampaignDetailMenuItem(`$entry`)(this);
            }
            DropdownMenu(
                expanded = `$menuOpen$delegate`.value,
                onDismissRequest = remember { { `$menuOpen$delegate`.value = false } },
            ) {
                // The items receive the same menuOpen state, so choosing one can close the menu.
                CampaignDetailMenuItems(`$scope`, `$appState`, `$entry`, `$campaignId`, `$menuOpen$delegate`, `$loading$delegate`, `$campaign$delegate`, `$entries$delegate`)(this);
            }
        }
    }

}
