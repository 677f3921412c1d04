/*
 * Two admin screens manage referral codes: a list that also creates new codes through a dialog,
 * and a detail page that shows who used one code. Each screen keeps its data in remembered
 * MutableState holders. It passes those holders to private suspend helpers, which call the
 * AppState api and write the results back, and Compose recomposes from them. The loading flag is
 * set true before each request and false after it, which switches between LoadingCenter and the
 * list. Creating a code reuses the list loader, so the list refreshes only after the server
 * answers ok.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Discount
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.landanex.dijital.Routes
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AdminReferralsScreen(appState: AppState, navController: NavHostController) {
    val loading = remember { mutableStateOf(true) }
    val codes   = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val showDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the fetch runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadReferrals(appState, loading, codes) }

    if (showDialog.value) {
        // These are remembered inside the if block, so they leave composition when the dialog
        // closes, and every reopen starts from an empty code and a limit of "10".
        val code = remember { mutableStateOf("") }
        val limit = remember { mutableStateOf("10") }
        // The confirm button does not close the dialog itself; createReferral hides it only after
        // a successful response.
        AlertDialog(onDismissRequest = { showDialog.value = false }, confirmButton = { TextButton(onClick = { scope.launch { createReferral(appState, code, limit, showDialog, loading, codes) } }) { Text("Üret") } }, dismissButton = { TextButton(onClick = { showDialog.value = false }) { Text("İptal") } }, title = { Text("Referans Kodu Üret") }, text = { Column { OutlinedTextField(value = code.value, onValueChange = { code.value = it }, label = { Text("Kod (boşsa otomatik)") }, modifier = Modifier.fillMaxWidth()); OutlinedTextField(value = limit.value, onValueChange = { limit.value = it }, label = { Text("Max Kullanım") }, modifier = Modifier.fillMaxWidth()) } })
    }

    // Each row opens admin/referral/{id}; optInt gives 0 when a row has no id.
    Scaffold(topBar = { TopAppBar(title = { Text("Referans Kodları") }, actions = { IconButton(onClick = { showDialog.value = true }) { Icon(Icons.Default.Add, "Üret") } }) }) { padding ->
        if (loading.value) LoadingCenter() else LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) { items(codes.value.size) { i -> val c = codes.value[i]; ListItem(headlineContent = { Text(c.optString("code", "")) }, supportingContent = { Text("Kullanım: ${c.optInt("used_count", 0)}/${c.optInt("max_uses", 0)}  Durum: ${c.optString("status", "")}") }, leadingContent = { Icon(Icons.Default.Discount, null) }, trailingContent = { Icon(Icons.Default.ChevronRight, null) }, modifier = Modifier.clickable { navController.navigate(Routes.adminReferralDetail(c.optInt("id"))) }) } }
    }
}

@Composable
fun AdminReferralDetailScreen(appState: AppState, codeId: Int) {
    val loading = remember { mutableStateOf(true) }
    val code = remember { mutableStateOf<JSONObject?>(null) }
    val uses = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { loadReferralDetail(appState, codeId, loading, code, uses) }

    // optString returns "" rather than null for a missing key, so the fallback title shows only
    // while code.value is still null before the load.
    Scaffold(topBar = { TopAppBar(title = { Text(code.value?.optString("code") ?: "Referans Kodu") }) }) { padding ->
        if (loading.value) LoadingCenter() else LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
            items(uses.value.size) { i ->
                val u = uses.value[i]
                ListItem(headlineContent = { Text(u.optString("user_name", "")) }, supportingContent = { Text(u.optString("used_at", "")) })
            }
        }
    }
}

/**
 * Loads the code list into codes; on a response without ok, the previous list stays and the
 * loading flag is still cleared.
 */
private suspend fun loadReferrals(appState: AppState, loading: MutableState<Boolean>, codes: MutableState<List<JSONObject>>) {
    loading.value = true
    val r = appState.api.adminReferralCodes()
    if (r.optBoolean("ok")) codes.value = r.getJSONArray("codes").toJsonObjectList()
    loading.value = false
}

// Creates a code from the dialog input, then closes the dialog and reloads the list
private suspend fun createReferral(appState: AppState, code: MutableState<String>, limit: MutableState<String>, showDialog: MutableState<Boolean>, loading: MutableState<Boolean>, codes: MutableState<List<JSONObject>>) {
    // The limit text is parsed leniently: "25" sends 25, while "" or "abc" fall back to 10. The
    // code text is sent exactly as typed, even when empty.
    val r = appState.api.adminReferralCodeCreate(code.value, limit.value.toIntOrNull() ?: 10)
    // When the response is not ok, the dialog stays open with its input, so the admin can edit it
    // and try again.
    if (r.optBoolean("ok")) { showDialog.value = false; loadReferrals(appState, loading, codes) }
}

/**
 * Fills both the code header and its list of uses from a single response, and only when it reports
 * ok; otherwise both keep their earlier values.
 */
private suspend fun loadReferralDetail(appState: AppState, codeId: Int, loading: MutableState<Boolean>, code: MutableState<JSONObject?>, uses: MutableState<List<JSONObject>>) {
    loading.value = true
    val r = appState.api.adminReferralCodeShow(codeId)
    if (r.optBoolean("ok")) { code.value = r.getJSONObject("code"); uses.value = r.getJSONArray("uses").toJsonObjectList() }
    loading.value = false
}
