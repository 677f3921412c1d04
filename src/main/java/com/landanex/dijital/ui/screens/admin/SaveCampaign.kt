package com.landanex.dijital.ui.screens.admin

import androidx.compose.runtime.MutableState

import com.landanex.dijital.network.ApiClient
import com.landanex.dijital.state.AppState

import org.json.JSONObject

// Saves the campaign form; on success closes the form and reloads the list.
internal suspend fun saveCampaign(
    `$appState`: AppState,
    `$title$delegate`: MutableState<String>,
    `$description$delegate`: MutableState<String>,
    `$type$delegate`: MutableState<String>,
    `$status$delegate`: MutableState<String>,
    `$editing$delegate`: MutableState<JSONObject?>,
    `$showForm$delegate`: MutableState<Boolean>,
    `$loading$delegate`: MutableState<Boolean>,
    `$campaigns$delegate`: MutableState<List<JSONObject>>,
) {
    // Title and description are trimmed; type and status are sent exactly as held.
    val payload: JSONObject = JSONObject().put("title", `$title$delegate`.value.trim()).put("description", `$description$delegate`.value.trim()).put("type", `$type$delegate`.value).put("status", `$status$delegate`.value);
    val editing: JSONObject? = `$editing$delegate`.value;
    // Only an edit sends an id; optInt gives 0 if the edited object lacks "id".
    if (editing != null) {
        payload.put("id", editing.optInt("id"));
    }

    val api: ApiClient = `$appState`.api;
    val response: JSONObject = api.adminWebmasterCampaignSave(payload);
    // optBoolean yields false when "ok" is absent, so the form stays open and the list is not
    // reloaded unless the response says ok; an exception from the call propagates.
    if (response.optBoolean("ok")) {
        `$showForm$delegate`.value = false;
        loadCampaigns(`$appState`, `$loading$delegate`, `$campaigns$delegate`);
    }
}
