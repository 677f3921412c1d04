/*
 * Shows the admin home screen as a scrollable list of admin sections, each of which opens its own
 * screen when tapped. A fixed private list of title, icon and route entries feeds a lazy column
 * inside a scaffold with a top bar. Tapping a row hands that entry's route to the given navigation
 * controller.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Discount
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController
import com.landanex.dijital.Routes
import com.landanex.dijital.state.AppState

/**
 * Pairs the Turkish label and icon shown in a row with the route string passed to navigate. It is
 * private, so only this file builds these entries.
 */
private data class AdminMenuItem(
    val title: String,
    val icon: ImageVector,
    val route: String
)

/**
 * The order of this list is the order of the rows on screen. Adding an entry here is enough to add
 * a row, but its route must match a destination registered with the controller, because navigate
 * throws on an unknown route.
 */
private val adminMenu = listOf(
    AdminMenuItem("Panel", Icons.Filled.Dashboard, Routes.ADMIN_DASHBOARD),
    AdminMenuItem("Müşteriler", Icons.Filled.People, Routes.ADMIN_CUSTOMERS),
    AdminMenuItem("Siparişler", Icons.Filled.ShoppingCart, Routes.ADMIN_ORDERS),
    AdminMenuItem("Domain Siparişleri", Icons.Filled.Language, Routes.ADMIN_DOMAIN_ORDERS),
    AdminMenuItem("Lisanslar", Icons.Filled.Key, Routes.ADMIN_LICENSES),
    AdminMenuItem("Kuponlar", Icons.Filled.ConfirmationNumber, Routes.ADMIN_COUPONS),
    AdminMenuItem("Kampanyalar", Icons.Filled.Campaign, Routes.ADMIN_CAMPAIGNS),
    AdminMenuItem("Sayfalar", Icons.Filled.Description, Routes.ADMIN_PAGES),
    AdminMenuItem("SEO", Icons.Filled.Search, Routes.ADMIN_SEO),
    AdminMenuItem("Anasayfa Düzeni", Icons.Filled.Reorder, Routes.ADMIN_LAYOUT),
    AdminMenuItem("Denetim Kaydı", Icons.Filled.History, Routes.ADMIN_AUDIT),
    AdminMenuItem("Projeler", Icons.Filled.Folder, Routes.ADMIN_PROJECTS),
    AdminMenuItem("Webmaster Kampanyaları", Icons.Filled.EmojiEvents, Routes.ADMIN_WEBMASTER_CAMPAIGNS),
    AdminMenuItem("Referans Kodları", Icons.Filled.Discount, Routes.ADMIN_REFERRALS),
    AdminMenuItem("Canlı Sohbet", Icons.Filled.SupportAgent, Routes.ADMIN_LIVE_CHAT),
    AdminMenuItem("Ödeme & Fatura", Icons.Filled.Payment, Routes.ADMIN_BILLING),
)

/**
 * Each tap calls navigate with no options, so every tap pushes a new destination onto the back
 * stack, and back returns to this list.
 */
@Composable
fun AdminHomeScreen(appState: AppState, navController: NavHostController) {
    // The scaffold's inner padding is applied to the column so the first row is not drawn under
    // the top app bar.
    Scaffold(topBar = { TopAppBar(title = { Text("Yönetim Paneli") }) }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // The whole row is the click target. Both icons pass a null content description, so
            // accessibility services announce only the title text.
            items(adminMenu) { m ->
                ListItem(
                    headlineContent = { Text(m.title) },
                    leadingContent = { Icon(m.icon, null) },
                    trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) },
                    modifier = Modifier.clickable { navController.navigate(m.route) },
                )
                // The divider follows every row, including the last, so the 16 entries produce 16
                // dividers.
                HorizontalDivider()
            }
        }
    }
}
