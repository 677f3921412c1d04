/*
 * Two Compose screens list campaigns and show one campaign with an application form, both fetching
 * JSON through appState.api. The list screen loads once, keeps the "campaigns" array only when the
 * reply's "ok" is true, and builds each row through WebmasterCampaignItemContent with
 * navController. The detail screen loads by slug into campaign and entries, shows the form only
 * while the status is "aktif", and calls load again after a successful join so the participant
 * list refreshes.
 */
package com.landanex.dijital.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun WebmasterCampaignsScreen(appState: AppState, navController: NavHostController) {
    var loading by remember { mutableStateOf(true) }
    var campaigns by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val o = appState.api.webmasterCampaigns()
        // When "ok" is false or missing, campaigns stays empty, so a failed reply shows the same
        // no-active-campaign message as a truly empty list.
        if (o.optBoolean("ok")) campaigns = o.getJSONArray("campaigns").toJsonObjectList()
        loading = false
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Üye Kampanyaları") }) }) { pad ->
        if (loading) LoadingCenter()
        else if (campaigns.isEmpty()) ErrorCenter("Şu anda aktif bir kampanya yok.")
        else LazyColumn(modifier = Modifier.padding(pad).fillMaxSize()) {
            // The row count comes from campaigns.size, and the row builder receives the whole list
            // plus navController.
            items(campaigns.size, itemContent = WebmasterCampaignItemContent(campaigns, navController))
        }
    }
}

@Composable
fun WebmasterCampaignDetailScreen(appState: AppState, slug: String) {
    var loading by remember { mutableStateOf(true) }
    var campaign by remember { mutableStateOf<JSONObject?>(null) }
    var entries by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    var applicantName by remember { mutableStateOf("") }
    var applicantEmail by remember { mutableStateOf("") }
    var applicantPhone by remember { mutableStateOf("") }
    var applicantNote by remember { mutableStateOf("") }
    var applicantBid by remember { mutableStateOf("") }
    var submitError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Shared by the first launch and by a successful submit. A reply without "ok" leaves the
    // earlier campaign and entries in place. loading is cleared either way, so a reload after
    // joining never brings back the spinner.
    suspend fun load() {
        val o = appState.api.webmasterCampaignShow(slug)
        if (o.optBoolean("ok")) {
            campaign = o.getJSONObject("campaign")
            entries = o.getJSONArray("entries").toJsonObjectList()
        }
        loading = false
    }

    LaunchedEffect(Unit) {
        load()
    }

    // The fallback title shows only while campaign is null. A loaded campaign with no "title" key
    // gets an empty title from optString.
    Scaffold(topBar = { TopAppBar(title = { Text(campaign?.optString("title") ?: "Kampanya") }) }) { pad ->
        if (loading) LoadingCenter()
        else if (campaign == null) ErrorCenter("Kampanya bulunamadı.")
        else {
            // The null case was handled by the branch above. campaign is a delegated var and
            // cannot be smart-cast, which is why it is copied to a local.
            val camp = campaign!!
            val isAuction = camp.optString("type") == "ihale"
            // Any status other than exactly "aktif" counts as closed, including a missing status,
            // which optString reads as an empty string.
            val closed = camp.optString("status") != "aktif"
            LazyColumn(modifier = Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
                item {
                    Text(camp.optString("description"))
                }
                item { Text("Katılımcılar (${entries.size})", modifier = Modifier.padding(top = 16.dp)) }
                items(entries) { e ->
                    Text(e.optString("name"))
                }
                if (!closed) {
                    item {
                        Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("Başvur")
                            OutlinedTextField(applicantName, { applicantName = it }, label = { Text("Ad Soyad") }, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(applicantEmail, { applicantEmail = it }, label = { Text("E-Posta") }, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(applicantPhone, { applicantPhone = it }, label = { Text("Telefon") }, modifier = Modifier.fillMaxWidth())
                            // The bid field appears only for campaigns whose type is "ihale". Its
                            // value stays as raw text and is sent as a string.
                            if (isAuction) OutlinedTextField(applicantBid, { applicantBid = it }, label = { Text("Teklif (₺)") }, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(applicantNote, { applicantNote = it }, label = { Text("Not") }, modifier = Modifier.fillMaxWidth())
                            // This shows the last failure message and disappears once a later
                            // submit succeeds.
                            submitError?.let { Text(it) }
                            Button(
                                onClick = {
                                    scope.launch {
                                        val body = JSONObject().apply {
                                            put("name", applicantName)
                                            put("email", applicantEmail)
                                            put("phone", applicantPhone)
                                            // Auctions also send the bid under "teklif"; every
                                            // campaign sends the note under "message".
                                            if (isAuction) put("teklif", applicantBid)
                                            put("message", applicantNote)
                                        }
                                        val res = appState.api.webmasterCampaignJoin(slug, body)
                                        // On failure the server's "message" is shown, or the
                                        // fallback when that key is absent. On success the typed
                                        // fields are not cleared.
                                        if (res.optBoolean("ok")) { submitError = null; load() } else submitError = res.optString("message", "Başvuru gönderilemedi.")
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                            ) { Text("Başvur") }
                        }
                    }
                } else {
                    // Closed campaigns still list their participants above this notice, but they
                    // offer no form.
                    item { Text("Bu kampanya kapalı.") }
                }
            }
        }
    }
}
