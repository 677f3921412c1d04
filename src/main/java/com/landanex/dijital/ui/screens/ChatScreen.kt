/*
 * Shows a live support chat: it checks once whether chat is available, then loads messages and
 * polls for new ones every three seconds, and lets the user send a message. ChatScreen owns the
 * shared state (message list, lastId cursor, sending flag and list scroll state) and hands it to
 * fetchOnce and send. fetchOnce asks the API for messages after the cursor, appends the new ones,
 * raises the cursor and scrolls to the end. send posts the trimmed text and then calls fetchOnce,
 * so the sent message appears without waiting for the next poll, while ChatBubble draws each
 * message by its sender_role.
 */
package com.landanex.dijital.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(appState: AppState) {
    // Cleared as soon as chatStatus returns, whatever it says, so a failed status check still
    // leaves the spinner and shows the empty-list text.
    var loading by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    // Cursor holding the highest message id seen so far; it starts at 0 for the first fetch and is
    // a MutableIntState so fetchOnce and send can advance it outside this composable.
    val lastId = remember { mutableIntStateOf(0) }
    val messages = remember { mutableStateListOf<JSONObject>() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Initial load + polling loop
    LaunchedEffect(Unit) {
        val status = appState.api.chatStatus()
        loading = false
        // When status lacks ok=true the effect ends here, so neither the first fetch nor polling
        // ever runs.
        if (!status.optBoolean("ok")) return@LaunchedEffect
        // initial fetch
        fetchOnce(appState, messages, scope, lastId, listState)
        // polling
        while (true) {
            // The loop never exits by itself; it stops only when the effect's coroutine is
            // cancelled as ChatScreen leaves composition.
            delay(3000)
            fetchOnce(appState, messages, scope, lastId, listState)
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Canlı Destek") }) }) { inset ->
        if (loading) {
            LoadingCenter()
            // Leaves the Scaffold content early, so neither the list nor the input row is composed
            // while loading.
            return@Scaffold
        }
        Column(Modifier.padding(inset).fillMaxSize()) {
            if (messages.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    Text("Henüz mesaj yok.")
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(12.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Items are keyed by index only, so the list relies on messages being appended
                    // in order and never reordered.
                    items(messages.size) { idx -> ChatBubble(messages[idx]) }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Mesaj yazın…") },
                    shape = RoundedCornerShape(24.dp),
                )
                Spacer(Modifier.width(8.dp))
                IconButton(
                    onClick = {
                        send(scope, { input }, { input = "" }, sending, { sending = it },
                            appState, messages, lastId, listState)
                    },
                    enabled = !sending
                ) {
                    // While a send is running the button is disabled and shows a small spinner in
                    // place of the send icon.
                    if (sending) CircularProgressIndicator(Modifier.width(20.dp), strokeWidth = 2.dp)
                    else Icon(Icons.AutoMirrored.Filled.Send, "Gönder")
                }
            }
        }
    }
}

private suspend fun fetchOnce(
    appState: AppState,
    messages: SnapshotStateList<JSONObject>,
    scope: CoroutineScope,
    lastId: MutableIntState,
    listState: LazyListState,
) {
    // Requests only messages after the cursor; a response without ok=true is ignored and the
    // cursor stays put.
    val res = appState.api.chatFetch(lastId.intValue)
    if (!res.optBoolean("ok")) return
    // A missing messages array becomes an empty list, which returns without touching the list or
    // scrolling.
    val items = res.optJSONArray("messages")?.toJsonObjectList().orEmpty()
    if (items.isEmpty()) return
    items.forEach {
        val id = it.optInt("id")
        // A send's fetch and a poll can both be in flight with the same cursor: a message at or
        // below the cursor has been appended by the other one already.
        if (id in 1..lastId.intValue) return@forEach
        // With lastId 5 and ids 6 and 7 returned, both are appended and lastId ends at 7; if 7
        // comes back later it is skipped. An id of 0 (missing) is outside 1..lastId, so it is
        // appended without moving the cursor.
        if (id > lastId.intValue) lastId.intValue = id
        messages += it
    }
    // Launched separately so fetchOnce returns without waiting for the scroll animation; it
    // targets the last index, never below 0.
    scope.launch { listState.animateScrollToItem((messages.size - 1).coerceAtLeast(0)) }
}

private fun send(
    scope: CoroutineScope,
    text: () -> String,
    clear: () -> Unit,
    sending: Boolean,
    setSending: (Boolean) -> Unit,
    appState: AppState,
    messages: SnapshotStateList<JSONObject>,
    lastId: MutableIntState,
    listState: LazyListState,
) {
    // Whitespace-only input does nothing, and a second call during an active send is ignored as
    // well.
    val t = text().trim()
    if (t.isEmpty() || sending) return
    // The flag is set and the field cleared before the network call; the text is already held in
    // t, so clearing does not lose it.
    setSending(true)
    clear()
    scope.launch {
        val res = appState.api.chatSend(t)
        // Reset whatever the result, so the button comes back even when the send failed.
        setSending(false)
        // On success it fetches at once with the current cursor, which brings in the just-sent
        // message.
        if (res.optBoolean("ok")) fetchOnce(appState, messages, scope, lastId, listState)
    }
}

@Composable
private fun ChatBubble(msg: JSONObject) {
    // A missing sender_role counts as system; any role other than customer or system uses the
    // secondary container colours and aligns left.
    val senderRole = msg.optString("sender_role", "system")
    val isCustomer = senderRole == "customer"
    val isSystem = senderRole == "system"
    // Only the integer 1 counts as read; any other value or a missing field shows the delivered
    // state.
    val isRead = msg.optInt("read_by_admin", 0) == 1

    // Customer messages are pushed to the right edge, all others to the left.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (isCustomer) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Bubbles are capped at 280dp wide, so long text wraps inside the card.
        Card(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = when {
                isCustomer -> MaterialTheme.colorScheme.primary
                isSystem -> MaterialTheme.colorScheme.surfaceVariant
                else -> MaterialTheme.colorScheme.secondaryContainer
            }),
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // Each text colour is the on-colour paired with the card background picked above,
                // keeping text readable on each bubble type.
                val textColor = when {
                    isCustomer -> MaterialTheme.colorScheme.onPrimary
                    isSystem -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.onSecondaryContainer
                }
                Text(
                    text = msg.optString("message"),
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The read receipt appears only under the customer's own messages.
                if (isCustomer) {
                    Spacer(Modifier.width(2.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Double check when read_by_admin is 1, single check otherwise, tinted at
                        // 85% of the text colour like the label beside it.
                        Icon(
                            imageVector = if (isRead) Icons.Filled.DoneAll else Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.width(13.dp),
                            tint = textColor.copy(alpha = 0.85f),
                        )
                        Spacer(Modifier.width(3.dp))
                        Text(
                            text = if (isRead) "Okundu" else "İletildi",
                            color = textColor.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
