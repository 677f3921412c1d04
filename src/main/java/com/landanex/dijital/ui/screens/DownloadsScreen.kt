/*
 * Shows the user's purchased products with their files and opens a file's download link in another
 * app when its button is tapped. On first composition a LaunchedEffect runs the local load(),
 * which calls appState.api.myDownloads() and stores the products only if the response has ok set
 * to true. The Scaffold then shows a loading view, an empty-list message or a LazyColumn with one
 * card per product. Each file button launches a coroutine on the screen's scope that asks for a
 * download token and starts an ACTION_VIEW intent with the returned URL.
 */
package com.landanex.dijital.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(appState: AppState) {
    // loading starts as true so the first frame shows LoadingCenter before the effect has run, and
    // remember keeps both values across recompositions.
    var loading by remember { mutableStateOf(true) }
    var products by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // When ok is false, products keeps its earlier value, which is empty on the first load, so the
    // screen shows the empty message; loading is set back to false in both cases.
    suspend fun load() {
        loading = true
        val r = appState.api.myDownloads()
        if (r.optBoolean("ok")) products = r.getJSONArray("products").toJsonObjectList()
        loading = false
    }

    // The Unit key runs load() once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = { TopAppBar(title = { Text("İndirmelerim") }) }) { pad ->
        if (loading) LoadingCenter()
        else if (products.isEmpty()) ErrorCenter("Henüz indirilebilir bir ürün satın almadınız.")
        else LazyColumn(Modifier.padding(pad).fillMaxSize()) {
            items(products) { p ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(p.optString("name"), fontWeight = FontWeight.Bold)
                        // Each product must contain a "files" array, because getJSONArray throws
                        // when the key is missing.
                        val files = p.getJSONArray("files").toJsonObjectList()
                        if (files.isEmpty()) {
                            Text("Bu ürün için henüz dosya yayınlanmadı.")
                        } else {
                            files.forEach { f ->
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // The coroutine belongs to this composition's scope,
                                            // so leaving the screen cancels a pending token
                                            // request; optInt returns 0 when "id" is missing.
                                            val tok = appState.api.downloadToken(f.optInt("id"))
                                            // When ok is false, the tap does nothing and no
                                            // message is shown.
                                            if (tok.optBoolean("ok")) {
                                                val link = tok.optString("download_url")
                                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                                            }
                                        }
                                    },
                                    modifier = Modifier.padding(top = 8.dp),
                                ) {
                                    // For example, file_type "pdf" and version "2" give the label
                                    // " PDF indir (v2)".
                                    Icon(Icons.Filled.Download, null); Text(" ${f.optString("file_type").uppercase()} indir (v${f.optString("version")})")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
