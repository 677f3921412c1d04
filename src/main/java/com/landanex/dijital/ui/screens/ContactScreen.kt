/*
 * Renders a contact form whose three fields keep name, email and message in remembered state, and
 * sends them through appState.api.sendContact when the button is pressed. The reply becomes one
 * line of text shown above the button. Nothing is checked or cleared on this side, so the fields
 * keep their values after a send.
 */
package com.landanex.dijital.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landanex.dijital.state.AppState
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactScreen(appState: AppState) {
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Starts as null, so no status line is shown until the first send finishes; each later send
    // overwrites it.
    val result = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Scaffold(topBar = { TopAppBar(title = { Text("Bize Ulaşın") }) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            OutlinedTextField(name.value, { name.value = it }, label = { Text("Ad Soyad") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email.value, { email.value = it }, label = { Text("E-posta") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(message.value, { message.value = it }, label = { Text("Mesajınız") }, modifier = Modifier.fillMaxWidth(), minLines = 4)
            result.value?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
            Button(
                onClick = {
                    scope.launch {
                        // The coroutine belongs to the composition's scope, so leaving the screen
                        // cancels a send that is still in flight, and each tap starts its own
                        // request.
                        val res = appState.api.sendContact(name.value, email.value, message.value)
                        // A "message" field in the reply always wins. Without it, "ok" picks the
                        // text: {"ok":true} shows the sent text, while {} or {"ok":false} shows
                        // the failure text.
                        result.value = res.optString("message", if (res.optBoolean("ok")) "Mesajınız gönderildi." else "Mesaj gönderilemedi.")
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
            ) { Text("Gönder") }
        }
    }
}
