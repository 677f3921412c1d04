package com.landanex.dijital.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landanex.dijital.state.AppState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun LazyItemScope.CartScreenItem(
    index: Int,
    items: List<JSONObject>,
    scope: CoroutineScope,
    appState: AppState,
    loading: MutableState<Boolean>,
    itemsState: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
) {
    // index must be valid for items, or this lookup throws.
    val item = items[index]
    // isNull is true both when the key is missing and when it maps to JSON null, so both cases
    // give null rather than a string from optString.
    val domainName = if (item.isNull("domain_name")) null else item.optString("domain_name")
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        CartCardContent(item, domainName, scope, appState, loading, itemsState, error)
    }
}
