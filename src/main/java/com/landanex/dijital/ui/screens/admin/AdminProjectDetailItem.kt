/*
 * Renders one row of a lazy list of request JSON objects as a card with the message, cut to two
 * lines, over a status label. Tapping the row stores that same object in replyTarget, the state
 * shared with the caller.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class AdminProjectDetailItem(
  private val items: List<JSONObject>,
  private val replyTarget: MutableState<JSONObject?>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must be inside items, or List.get throws, so the caller must size the list from
    // this same items list.
    val r = items[index]
    // The label is the second part of the first requestStatuses pair whose first part equals the
    // status string; an unknown status shows the raw string.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), content = {
      ListItem(
        headlineContent = { Text(r.optString("message"), maxLines = 2) },
        modifier = Modifier.clickable(
          onClick = {
            replyTarget.value = r
          }
        ),
        supportingContent = {
          val label = requestStatuses.firstOrNull { it.first == r.optString("status") }?.second
            ?: r.optString("status")
          Text(label)
        }
      )
    })
  }
}
