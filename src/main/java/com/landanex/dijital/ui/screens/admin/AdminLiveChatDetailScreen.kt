/*
 * Shows one live chat session to an admin: it fetches the session, its messages and quick replies
 * from the API into remembered state, then renders message bubbles, a quick-reply chip row, a
 * status dropdown and a reply box. loadSession fills that shared state and scrolls to the newest
 * message. sendReply posts text and/or a status, then calls loadSession again so the screen
 * reflects what the server now holds. Picking a status sends at once through the same path, while
 * quick-reply chips only fill the text field.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import com.landanex.dijital.ui.screens.toJsonObjectList
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each pair is the status value used by the API and its label. The first entry is the default
 * until a session loads and the fallback for any status not listed here.
 */
private val chatDetailStatuses = listOf("acik" to "Açık", "beklemede" to "Beklemede", "kapali" to "Kapalı")

@Composable
fun AdminLiveChatDetailScreen(appState: AppState, sessionId: Int) {
    val loading = remember { mutableStateOf(true) }
    val sending = remember { mutableStateOf(false) }
    val session = remember { mutableStateOf<JSONObject?>(null) }
    val messages = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val quickReplies = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val replyText = remember { mutableStateOf("") }
    val status = remember { mutableStateOf(chatDetailStatuses[0]) }
    val expanded = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // State is updated only when the response has ok true, but loading is cleared either way, so a
    // failed fetch shows an empty screen rather than a spinner that never ends. org.json getters
    // throw if session, messages or quick_replies is absent from an ok response.
    suspend fun loadSession() {
        val data = appState.api.adminLiveChatShow(sessionId)
        if (data.optBoolean("ok")) {
            session.value = data.getJSONObject("session")
            messages.value = data.getJSONArray("messages").toJsonObjectList()
            quickReplies.value = data.getJSONArray("quick_replies").toJsonObjectList()
            val current = session.value?.optString("status")
            // For example, a status of "beklemede" selects the second pair, while a missing or
            // unknown status selects the "acik" pair.
            status.value = chatDetailStatuses.find { it.first == current } ?: chatDetailStatuses[0]
        }
        loading.value = false
        // Scrolls to the last index, so five messages scroll to index 4. The scroll runs in its
        // own coroutine on the screen scope.
        if (messages.value.isNotEmpty()) scope.launch { listState.animateScrollToItem(messages.value.size - 1) }
    }

    // Keyed on sessionId, so opening another session reloads everything.
    LaunchedEffect(sessionId) { loadSession() }

    // A status change is sent even when there is no reply text.
    fun sendReply(text: String? = null) {
        val value = replyText.value.trim()
        // The parameter holds a status value, not reply text. A plain send passes the status
        // currently shown in the dropdown.
        val statusValue = text ?: status.value.first
        // A plain send with a blank or whitespace-only field does nothing. A status pick always
        // proceeds.
        if (value.isEmpty() && text == null) return
        sending.value = true
        scope.launch {
            // Whatever is typed in the field goes out with a status change too. An empty field is
            // sent as null, so a status-only update carries no message.
            appState.api.adminLiveChatReply(sessionId, value.ifEmpty { null }, statusValue)
            // The field is cleared only after the request returns. The reload that follows brings
            // in the new message and the server's status.
            sending.value = false
            replyText.value = ""
            loadSession()
        }
    }

    val current = session.value
    // A session with a user_id shows the account name. Otherwise it shows the guest name, falling
    // back to "Misafir" before loading or when none is given.
    val displayName = if (current != null && !current.isNull("user_id")) {
        current.optString("account_name") ?: ""
    } else {
        current?.optString("guest_name", "Misafir") ?: "Misafir"
    }

    Scaffold(topBar = { TopAppBar(title = { Text(displayName) }) }) { padding ->
        if (loading.value) {
            LoadingCenter()
            return@Scaffold
        }
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // weight(1f) gives the list all height left over, which keeps the chips, status row
            // and input pinned to the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(12.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { items(messages.value) { AdminChatBubble(it) } }

            if (quickReplies.value.isNotEmpty()) {
                LazyRow(modifier = Modifier.padding(horizontal = 12.dp)) {
                    // Tapping a chip replaces the field with the reply's message text. The admin
                    // still has to press send.
                    items(quickReplies.value) { qr ->
                        QuickReplyChip(qr) { replyText.value = qr.optString("message") }
                    }
                }
            }

            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Durum:")
                Spacer(Modifier.width(8.dp))
                // The text field is read-only and only opens the menu. Its value is the label of
                // the selected status.
                ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
                    OutlinedTextField(
                        value = status.value.second,
                        onValueChange = {},
                        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).width(140.dp),
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                    )
                    // Choosing an option updates the shown status first and then sends it
                    // immediately. This path does not check the sending flag.
                    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                        chatDetailStatuses.forEach { opt ->
                            DropdownMenuItem(
                                text = { Text(opt.second) },
                                onClick = {
                                    status.value = opt
                                    expanded.value = false
                                    sendReply(opt.first)
                                },
                            )
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = replyText.value,
                    onValueChange = { replyText.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Yanıt yazın...") },
                )
                Spacer(Modifier.width(8.dp))
                // Disabled while a send is in flight, so repeated taps cannot post the same text
                // twice.
                IconButton(onClick = { sendReply() }, enabled = !sending.value) {
                    if (sending.value) {
                        CircularProgressIndicator(modifier = Modifier.width(20.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Gönder")
                    }
                }
            }
        }
    }
}

@Composable
private fun AdminChatBubble(msg: JSONObject) {
    // A message without sender_role is treated as a system message.
    val role = msg.optString("sender_role", "system")
    val isAdmin = role == "admin"
    val isSystem = role == "system"
    val bg = when {
        isAdmin -> MaterialTheme.colorScheme.primary
        isSystem -> MaterialTheme.colorScheme.surfaceVariant
        else -> MaterialTheme.colorScheme.secondaryContainer
    }
    val fg = when {
        isAdmin -> MaterialTheme.colorScheme.onPrimary
        isSystem -> MaterialTheme.colorScheme.onSurfaceVariant
        else -> MaterialTheme.colorScheme.onSecondaryContainer
    }
    // Admin messages align to the end and all others to the start, giving the usual two-sided chat
    // layout.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isAdmin) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 280dp cap makes long messages wrap instead of spanning the full width.
        Card(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = bg),
        ) {
            Text(
                msg.optString("message"),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = fg,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun QuickReplyChip(reply: JSONObject, onClick: () -> Unit) {
    // The chip shows the reply's title. The caller's onClick decides what happens on tap.
    AssistChip(onClick = onClick, label = { Text(reply.optString("title")) }, modifier = Modifier.padding(end = 6.dp))
}
