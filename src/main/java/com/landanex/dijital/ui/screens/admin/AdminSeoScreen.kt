/*
 * Shows an admin form for site-wide SEO settings. On first composition it loads them from the API
 * into four text states, shows a spinner until that call returns, and then renders editable
 * fields. The save button sends the trimmed values back and reports success or failure in a
 * snackbar.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun AdminSeoScreen(appState: AppState) {
    // Starts true so the spinner shows until the first fetch finishes. It is cleared whether or
    // not that fetch reports ok.
    var loading by remember { mutableStateOf(true) }
    // Set true while a save request is running. It disables the button and changes its label.
    var saving by remember { mutableStateOf(false) }
    var siteName by remember { mutableStateOf("") }
    var metaDesc by remember { mutableStateOf("") }
    var gaId by remember { mutableStateOf("") }
    var twitter by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // The Unit key makes this fetch run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val resp = appState.api.adminSeoSettings()
        // If "ok" is false, the fields keep their empty starting values, so the admin edits a
        // blank form.
        if (resp.optBoolean("ok")) {
            val s = resp.getJSONObject("settings")
            siteName = s.optString("site_name")
            metaDesc = s.optString("default_meta_description")
            gaId = s.optString("google_analytics_id")
            twitter = s.optString("twitter_handle")
        }
        // Runs after both branches, so a rejected response still leaves the loading state and
        // shows the form.
        loading = false
    }

    Scaffold(
        topBar = { Text("SEO") },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        if (loading) {
            LoadingCenter()
        } else {
            // The Scaffold padding comes first so the content clears the top bar. The 16dp is
            // inner spacing. The scroll comes last so long content, such as a multi-line
            // description, can still be reached.
            Column(
                Modifier
                    .padding(pad)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                OutlinedTextField(
                    value = siteName, onValueChange = { siteName = it },
                    label = { Text("Site adı") }, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // minLines keeps at least three lines visible for the longer description text.
                OutlinedTextField(
                    value = metaDesc, onValueChange = { metaDesc = it },
                    label = { Text("Varsayılan meta açıklama") },
                    modifier = Modifier.fillMaxWidth(), minLines = 3,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = gaId, onValueChange = { gaId = it },
                    label = { Text("Google Analytics ID") }, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = twitter, onValueChange = { twitter = it },
                    label = { Text("Twitter (@handle)") }, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(20.dp))
                // saving is set before the coroutine starts, so the button is disabled at once and
                // a quick second tap cannot start another request.
                Button(
                    onClick = {
                        saving = true
                        scope.launch {
                            // Each value is trimmed only here, when sent. The fields on screen
                            // keep any spaces the admin typed.
                            val body = JSONObject()
                                .put("site_name", siteName.trim())
                                .put("default_meta_description", metaDesc.trim())
                                .put("google_analytics_id", gaId.trim())
                                .put("twitter_handle", twitter.trim())
                            val r = appState.api.adminSeoSave(body)
                            // This is cleared before showSnackbar because that call suspends until
                            // the snackbar is dismissed. The button re-enables as soon as the
                            // response arrives.
                            saving = false
                            snackbar.showSnackbar(
                                if (r.optBoolean("ok")) "SEO ayarları kaydedildi."
                                else "Kaydedilemedi.",
                            )
                        }
                    },
                    enabled = !saving,
                ) {
                    Icon(Icons.Filled.Save, null)
                    Spacer(Modifier.width(6.dp))
                    Text(if (saving) "Kaydediliyor..." else "Kaydet")
                }
            }
        }
    }
}
