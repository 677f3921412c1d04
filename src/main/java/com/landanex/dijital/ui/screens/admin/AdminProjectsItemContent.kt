package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import org.json.JSONObject

// Item content for the projects list: each entry opens its project on click.
fun AdminProjectsItemContent(items: List<Any>, navController: NavHostController): @Composable() (LazyItemScope.(Int) -> Unit) = { index ->
    val obj = items[index] as JSONObject
    ListItem(
        headlineContent = AdminProjectsHeadline(obj = obj),
        supportingContent = AdminProjectsSupporting(obj = obj),
        trailingContent = AdminProjectsScreenComposables.trailingContent,
        modifier = Modifier
            .clickable(onClick = remember(navController, obj) { AdminProjectsClickAction(navController = navController, obj = obj) })
    )
}
