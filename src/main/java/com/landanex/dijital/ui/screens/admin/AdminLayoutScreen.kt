/*
 * Edits the home page layout. Each section from adminLayoutSettings gets a text field for its sort
 * order and a switch for its visibility. The loaded list only decides which rows exist and their
 * labels. Edits go into two state maps keyed by the section's "key", and the save button sends
 * both maps whole to adminLayoutSave and reports the outcome in a snackbar.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AdminLayoutScreen(appState: AppState) {
    var loading by remember { mutableStateOf(true) }
    // Set once from the server and never changed by edits, so rows stay in loaded order even after
    // a new sort order is typed.
    var sections by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Keyed by section key: the order as typed and the visibility switch.
    val order = remember { mutableStateMapOf<String, String>() }
    val visible = remember { mutableStateMapOf<String, Boolean>() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // On a failed reply sections stays empty, so only the save button shows, and pressing it sends
    // two empty objects.
    LaunchedEffect(Unit) {
        val res = appState.api.adminLayoutSettings()
        if (res.optBoolean("ok")) {
            sections = res.getJSONArray("sections").toJsonObjectList()
            sections.forEach {
                // Orders are kept as strings so the field can hold partial or empty input. A
                // missing sort_order becomes "0" because optInt defaults to 0.
                order[it.optString("key")] = it.optInt("sort_order").toString()
                // Two sections with the same key share one entry in each map, and the later one
                // wins.
                visible[it.optString("key")] = it.optBoolean("is_visible")
            }
        }
        loading = false
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Anasayfa Düzeni") }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        if (loading) return@Scaffold LoadingCenter()
        Column(Modifier.padding(pad).fillMaxSize()) {
            // weight(1f) gives the list the remaining height, which keeps the save button visible
            // below it.
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(sections) { s ->
                    val key = s.optString("key")
                    // A key missing from the visible map shows the switch off, because only true
                    // turns it on.
                    ListItem(
                        leadingContent = {
                            OutlinedTextField(order[key].orEmpty(), { order[key] = it }, Modifier.width(80.dp), label = { Text("Sıra") })
                        },
                        headlineContent = { Text(s.optString("label")) },
                        trailingContent = { Switch(visible[key] == true, { visible[key] = it }) },
                    )
                    HorizontalDivider()
                }
            }
            // A non-numeric order is sent as 0.
            Button(onClick = {
                scope.launch {
                    // Example: order {"hero":"2","contact":"x"} is sent as {"hero":2,"contact":0}.
                    // visible.toMap() builds a new map, so the JSON is made from a copy rather
                    // than the live state map.
                    val r = appState.api.adminLayoutSave(
                        JSONObject(order.mapValues { it.value.toIntOrNull() ?: 0 }),
                        JSONObject(visible.toMap()),
                    )
                    // showSnackbar suspends until the snackbar is dismissed or times out, so the
                    // messages of quick repeated saves queue behind one another.
                    snackbar.showSnackbar(if (r.optBoolean("ok")) "Anasayfa düzeni kaydedildi." else "Kaydedilemedi.")
                }
            }, modifier = Modifier.padding(16.dp).fillMaxWidth()) { Text("Kaydet") }
        }
    }
}
