/*
 * Sends the reply to one project request, using the request's id, the chosen status code and the
 * trimmed reply text. It then clears the reply target and reloads the project detail.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.landanex.dijital.state.AppState
import org.json.JSONObject

internal suspend fun saveAdminProjectReply(
  appState: AppState,
  req: JSONObject,
  replyStatus: MutableState<Pair<String, String>>,
  replyText: MutableState<String>,
  replyTarget: MutableState<JSONObject?>,
  projectId: Int,
  loading: MutableState<Boolean>,
  project: MutableState<JSONObject?>,
  requests: MutableState<List<JSONObject>>,
  url: MutableState<String>,
  version: MutableState<String>,
  status: MutableState<Pair<String, String>>
) {
  appState.api.adminProjectRequestUpdate(
    req.optInt("id"),
    replyStatus.value.first,
    replyText.value.trim()
  )
  // These steps run only after the update returns, so if it throws, the target stays set and
  // nothing reloads.
  replyTarget.value = null
  loadProjectDetail(appState, projectId, loading, project, requests, url, version, status)
}
