/*
 * Lists admin projects fetched from appState.api and offers a dialog to search projects and assign
 * one to a person by name and email. On first composition a LaunchedEffect calls the local load
 * function, which raises the loading flag, requests adminProjects and lowers the flag again. The
 * Scaffold shows LoadingCenter while that flag is up and the card list afterwards. The dialog
 * keeps its own search and form state, calls adminProjectSearch from its search button and
 * adminProjectCreate from confirm, and on success closes, shows a snackbar and calls load again.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.landanex.dijital.Routes

import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList

import kotlinx.coroutines.launch

import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminProjectsScreen(
    appState: AppState,
    navController: NavHostController
) {
    // Starts true so the first frame shows the spinner until the initial request returns, instead
    // of an empty list.
    var loading by remember { mutableStateOf(true) }
    // Raw server objects; the list reads only "id" and "name", through optInt and optString, so a
    // missing key yields 0 or an empty string rather than an exception.
    var projects by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var showDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Shared by the initial effect and the reload after an assignment. When the response has no
    // true "ok", the previous list is kept and only the spinner is cleared.
    suspend fun load() {
        loading = true
        val response = appState.api.adminProjects()
        if (response.optBoolean("ok")) {
            projects = response.getJSONArray("projects").toJsonObjectList()
        }
        loading = false
    }

    // The Unit key runs this once while the screen stays in composition, so recompositions don't
    // fetch again.
    LaunchedEffect(Unit) {
        load()
    }

    // The states below are remembered inside this branch, so closing the dialog discards them.
    // Reopening starts with an empty query, no results and selectedProjectId at -1.
    if (showDialog) {
        var searchQuery by remember { mutableStateOf("") }
        var searchResults by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
        // -1 marks no selection, and confirm accepts only values of 0 or above.
        var selectedProjectId by remember { mutableIntStateOf(-1) }
        var assignedUserName by remember { mutableStateOf("") }
        var assignedUserEmail by remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("") },
            text = {
                Column {
                    Row {
                        OutlinedTextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("") }
                        )
                        // Search runs only when this button is tapped, not while typing. A
                        // response without a true "ok" leaves the earlier results on screen.
                        IconButton(onClick = {
                            scope.launch {
                                val response = appState.api.adminProjectSearch(searchQuery)
                                if (response.optBoolean("ok")) {
                                    searchResults = response.getJSONArray("projects").toJsonObjectList()
                                }
                            }
                        }) {
                            Icon(Icons.Filled.Search, null)
                        }
                    }

                    // A plain loop inside the Column rather than a lazy list, so every result is
                    // composed at once. Selection compares optInt("id"), so two results sharing an
                    // id, or both lacking one and so reading 0, show as selected together.
                    for (proj in searchResults) {
                        Row {
                            RadioButton(
                                selected = selectedProjectId == proj.optInt("id"),
                                onClick = { selectedProjectId = proj.optInt("id") }
                            )
                            Column {
                                Text(proj.optString("name"))
                                Text(proj.optString("email"))
                            }
                        }
                    }

                    OutlinedTextField(
                        value = assignedUserName,
                        onValueChange = { assignedUserName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("") }
                    )

                    OutlinedTextField(
                        value = assignedUserEmail,
                        onValueChange = { assignedUserEmail = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("") }
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (selectedProjectId >= 0 && assignedUserName.isNotBlank() && assignedUserEmail.isNotBlank()) {
                        // The fields are checked before any coroutine starts, so an incomplete
                        // form never reaches the network and gets the else-branch snackbar
                        // instead.
                        scope.launch {
                            // Sends the selected id with the typed name and email as one JSON
                            // body. A response without a true "ok" leaves the dialog open with its
                            // inputs intact and shows no message.
                            val response = appState.api.adminProjectCreate(
                                JSONObject(mapOf(
                                    "project_id" to selectedProjectId,
                                    "name" to assignedUserName,
                                    "email" to assignedUserEmail
                                ))
                            )
                            if (response.optBoolean("ok")) {
                                // The dialog closes first, so confirm can't send the assignment
                                // again. showSnackbar suspends until the snackbar is dismissed or
                                // times out, and only afterwards does the list reload.
                                showDialog = false
                                snackbarHostState.showSnackbar("Project assigned")
                                load()
                            }
                        }
                    } else {
                        // showSnackbar is a suspend call, so it needs a coroutine from the
                        // remembered scope even when nothing is sent.
                        scope.launch {
                            snackbarHostState.showSnackbar("Please select project and fill all fields")
                        }
                    }
                }) { Text("") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("") }
            }
        )
    }

    // The snackbar host sits here so messages raised from inside the dialog show on this screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                actions = {
                    IconButton(onClick = { showDialog = true }) {
                        // This search icon opens the assignment dialog; it does not filter the
                        // list below.
                        Icon(Icons.Filled.Search, null)
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (loading) {
            LoadingCenter()
        } else {
            // The Scaffold's padding keeps the first card below the top bar.
            LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
                // Each card navigates with its optInt("id"), so a project without an id opens the
                // detail route for 0.
                items(projects) { p ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp, 6.dp),
                        onClick = {
                            navController.navigate(Routes.adminProjectDetail(p.optInt("id")))
                        },
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(p.optString("name"))
                            Icon(Icons.Filled.Folder, null)
                        }
                    }
                }
            }
        }
    }
}
