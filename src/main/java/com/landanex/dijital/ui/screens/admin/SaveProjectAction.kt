/*
 * Bundles everything a project save needs into a no-argument function object, so the save can be
 * passed as a plain () -> Unit callback. Each call forwards all captured values to
 * saveProjectDetail.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.landanex.dijital.state.AppState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SaveProjectAction(
  private val scope: CoroutineScope,
  private val appState: AppState,
  private val projectId: Int,
  private val snackbarHostState: SnackbarHostState,
  private val url: MutableState<String>,
  private val version: MutableState<String>,
  private val status: MutableState<Pair<String, String>>,
  private val loading: MutableState<Boolean>,
  private val project: MutableState<JSONObject?>,
  private val requests: MutableState<List<JSONObject>>
) : () -> Unit {
  /**
   * The state holders themselves are passed, not their values, so each call sees whatever url,
   * version and status hold at that moment.
   */
  override fun invoke() {
    saveProjectDetail(
      scope,
      appState,
      projectId,
      snackbarHostState,
      url,
      version,
      status,
      loading,
      project,
      requests
    )
  }
}
