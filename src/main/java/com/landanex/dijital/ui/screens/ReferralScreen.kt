/*
 * Shows the user's referral or agency code, its earning terms, the referral link, pending and paid
 * totals, and the list of referred sign-ups. One referralInfo call runs when the screen first
 * enters composition. Its JSONObject is stored only when "ok" is true, and the loading flag is
 * cleared either way, so a failed or non-ok reply ends on the error view. Once loaded, everything
 * is read from that one stored object, including its nested "code" object and "uses" array.
 */
package com.landanex.dijital.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.ErrorCenter
import com.landanex.dijital.ui.components.LoadingCenter
import org.json.JSONObject

/**
 * The opt-in is required because TopAppBar is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReferralScreen(appState: AppState) {
    var loading by remember { mutableStateOf(true) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // The Unit key runs the fetch once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
        val d = appState.api.referralInfo()
        // A reply without a true "ok" leaves data null, which the when block below renders as the
        // error message.
        if (d.optBoolean("ok")) data = d
        loading = false
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Referans & Ajans") }) }) { pad ->
        when {
            // Loading is checked first so that the null data before the reply arrives shows the
            // spinner rather than the error.
            loading -> LoadingCenter()
            data == null -> ErrorCenter("Bilgi alınamadı.")
            else -> {
                // The !! is needed because smart casts do not apply to delegated vars.
                // getJSONObject and getJSONArray throw when the key is missing, unlike the opt
                // calls, so an ok reply must carry both "code" and "uses".
                val code = data!!.getJSONObject("code")
                val uses = data!!.getJSONArray("uses").toJsonObjectList()
                // Only the exact type "ajans" shows the commission percent; any other or missing
                // type shows the fixed bonus text.
                val isAgency = code.optString("type") == "ajans"
                LazyColumn(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
                    item {
                        Card {
                            Column(Modifier.padding(16.dp)) {
                                Text("Kodunuz: ${code.optString("code")}", fontWeight = FontWeight.Bold)
                                Text(
                                    if (isAgency) "Ajans/bayi hesabınız aktif — komisyon oranınız %${code.optString("commission_percent")}."
                                    else "Referans bağlantınız üzerinden gelen her yeni müşteride ${code.optString("fixed_bonus")} ₺ kazanırsınız.",
                                    Modifier.padding(top = 8.dp),
                                )
                                Text(data!!.optString("referral_link"), Modifier.padding(top = 8.dp))
                            }
                        }
                    }
                    item {
                        Row(Modifier.fillMaxWidth().padding(top = 16.dp)) {
                            Card(Modifier.padding(end = 8.dp)) {
                                Column(Modifier.padding(12.dp)) {
                                    // optDouble yields NaN for a missing key, so the total would
                                    // read "NaN ₺"; a value of 12.5 renders as "12.5 ₺".
                                    Text("${data!!.optDouble("total_pending")} ₺", fontWeight = FontWeight.Bold)
                                    Text("Bekleyen")
                                }
                            }
                            Card {
                                Column(Modifier.padding(12.dp)) {
                                    Text("${data!!.optDouble("total_earned")} ₺", fontWeight = FontWeight.Bold)
                                    Text("Ödenen")
                                }
                            }
                        }
                    }
                    item { Text("Kimler hesap açtı", fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp)) }
                    // One card is built per entry of "uses", in array order.
                    items(uses) { u ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Row(Modifier.fillMaxWidth().padding(12.dp)) {
                                Column(Modifier.weight(1f)) {
                                    Text(u.optString("referred_name"), fontWeight = FontWeight.SemiBold)
                                    Text("Komisyon: ${u.optString("commission")} ₺")
                                }
                                // The status is shown as the raw string from the reply, with no
                                // mapping.
                                Text(u.optString("status"), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
