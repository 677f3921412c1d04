/*
 * Shows a list of public case studies and a detail view for one project, each fetched once from
 * appState.api when the screen enters composition. Each screen keeps a loading flag and parsed
 * JSONObject data in remembered state. The effect stores data only when the response has ok true
 * and then clears the flag, so the UI goes from a spinner to content or an error text. Tapping a
 * list card URI-encodes the project's slug and navigates to the detail route, which asks the API
 * for that single project.
 */
package com.landanex.dijital.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.landanex.dijital.Routes
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter

import org.json.JSONObject

@Composable
fun ShowcaseScreen(appState: AppState, navController: NavHostController) {
    // Starts true, so the first frames show the spinner before the request below finishes.
    val loading = remember { mutableStateOf(true) }
    val projects = remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Keyed on Unit, so the list is requested once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val res = appState.api.showcaseList()
        // When ok is false or missing, projects stays empty, and the UI below then reports that no
        // public case studies exist.
        if (res.optBoolean("ok")) projects.value = res.getJSONArray("projects").toJsonObjectList()
        loading.value = false
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Vaka Çalışmaları") }) },
    ) { padding ->
        when {
            loading.value -> LoadingCenter()
            // An empty list covers both a failed response and a successful one with no projects.
            projects.value.isEmpty() -> ErrorCenter("Henüz herkese açık bir vaka çalışması eklenmedi.")
            else -> LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                // The slug is encoded before the route is built, so characters such as a slash
                // stay inside one path segment.
                items(projects.value) { p ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        onClick = {
                            val slug = p.optString("slug").encodeForRoute()
                            navController.navigate(Routes.showcaseDetail(slug))
                        },
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(p.optString("name"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            val summary = p.optString("summary")
                            // optString returns an empty string for a missing key, so a project
                            // without a summary shows only its name.
                            if (summary.isNotEmpty()) Text(summary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
            }
        }
    }
}

/** Slug'ı tek bir yol parçası olarak güvenli kılar. */
private fun String.encodeForRoute(): String = Uri.encode(this)

@Composable
fun ShowcaseDetailScreen(appState: AppState, slug: String) {
    val loading = remember { mutableStateOf(true) }
    val project = remember { mutableStateOf<JSONObject?>(null) }

    // Also keyed on Unit, so the request uses the slug present at first composition.
    LaunchedEffect(Unit) {
        val res = appState.api.showcaseShow(slug)
        if (res.optBoolean("ok")) project.value = res.getJSONObject("project")
        loading.value = false
    }

    // The title shows the fallback text until the project arrives, and keeps it if the project
    // never loads.
    Scaffold(topBar = { TopAppBar(title = { Text(project.value?.optString("name") ?: "Vaka Çalışması") }) }) { padding ->
        when {
            loading.value -> LoadingCenter()
            project.value == null -> ErrorCenter("Bulunamadı.")
            else -> {
                // The non-null assertion holds because the previous branch already handled null.
                val p = project.value!!
                Column(Modifier.padding(padding).padding(16.dp)) {
                    val summary = p.optString("summary")
                    if (summary.isNotEmpty()) Text(summary, fontWeight = FontWeight.Bold)
                    val testimonial = p.optString("client_testimonial")
                    // The quote card, and the name line inside it, appear only when their fields
                    // are non-empty.
                    if (testimonial.isNotEmpty()) {
                        Card(Modifier.padding(top = 16.dp)) {
                            Column(Modifier.padding(16.dp)) {
                                Text("\"$testimonial\"", fontStyle = FontStyle.Italic)
                                val who = p.optString("client_display_name")
                                if (who.isNotEmpty()) Text("— $who", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
