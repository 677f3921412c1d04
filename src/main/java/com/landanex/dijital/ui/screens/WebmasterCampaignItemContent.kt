/*
 * Returns a row lambda that a lazy list calls with an index; the lambda reads that JSONObject from
 * items and fills a ListItem from it. The title uses getString, so a campaign without "title"
 * throws, while the other fields use optString and do not throw when missing. The supporting line
 * joins the art label and "budget_label" with a middle dot, e.g. "web" and "5.000 TL" give "Web
 * Sitesi · 5.000 TL". Tapping navigates to the detail route built from "slug".
 */
package com.landanex.dijital.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.landanex.dijital.Routes
import org.json.JSONObject

// Row content for the campaign list: one clickable ListItem per campaign, with an
// auction (gavel) or campaign icon depending on the item's "type".
internal fun WebmasterCampaignItemContent(items: List<JSONObject>, navController: NavHostController): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val campaign = items[index]
        ListItem(
            headlineContent = { Text(campaign.getString("title")) },
            supportingContent = { Text("${portfolioArtLabel(campaign.optString("art_type"))} · ${campaign.optString("budget_label")}") },
            leadingContent = { Icon(if (campaign.optString("type") == "ihale") Icons.Filled.Gavel else Icons.Filled.Campaign, null) },
            trailingContent = { Icon(Icons.Filled.ChevronRight, null) },
            modifier = Modifier.clickable { navController.navigate(Routes.webmasterCampaignDetail(campaign.optString("slug"))) },
        )
    }

/**
 * Maps the three known art_type codes to display labels; any other code is returned unchanged.
 */
fun portfolioArtLabel(s: String): String = when (s) {
    "web"    -> "Web Sitesi"
    "mobil"  -> "Mobil Uygulama"
    "grafik" -> "Grafik Tasarım"
    else     -> s
}
