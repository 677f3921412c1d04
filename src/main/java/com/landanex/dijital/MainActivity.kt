/*
 * Starts the app and builds its whole Compose shell. One API client, one session state and one
 * theme manager are made in onCreate and feed a themed scaffold with a bottom tab bar, two
 * floating buttons and a NavHost that registers every screen route. Screens receive the shared
 * AppState and the NavController, and they move by navigating to the route strings registered
 * here. The theme is read from ThemeManager's observable state, so picking a swatch in the palette
 * recomposes the whole tree with the new colors.
 */
package com.landanex.dijital

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.landanex.dijital.network.ApiClient
import com.landanex.dijital.state.AppState
import com.landanex.dijital.state.AppTheme
import com.landanex.dijital.state.ThemeManager
import com.landanex.dijital.ui.components.requireLogin
import com.landanex.dijital.ui.screens.AccountScreen
import com.landanex.dijital.ui.screens.CartScreen
import com.landanex.dijital.ui.screens.CategoryProductsScreen
import com.landanex.dijital.ui.screens.ChatScreen
import com.landanex.dijital.ui.screens.ContactScreen
import com.landanex.dijital.ui.screens.DomainScreen
import com.landanex.dijital.ui.screens.DownloadsScreen
import com.landanex.dijital.ui.screens.HomeScreen
import com.landanex.dijital.ui.screens.LoginScreen
import com.landanex.dijital.ui.screens.ProjectDetailScreen
import com.landanex.dijital.ui.screens.ReferralScreen
import com.landanex.dijital.ui.screens.ShowcaseDetailScreen
import com.landanex.dijital.ui.screens.ShowcaseScreen
import com.landanex.dijital.ui.screens.WebmasterCampaignDetailScreen
import com.landanex.dijital.ui.screens.WebmasterCampaignsScreen
import com.landanex.dijital.ui.screens.admin.AdminAuditLogScreen
import com.landanex.dijital.ui.screens.admin.AdminBillingScreen
import com.landanex.dijital.ui.screens.admin.AdminCampaignsScreen
import com.landanex.dijital.ui.screens.admin.AdminCouponsScreen
import com.landanex.dijital.ui.screens.admin.AdminCustomersScreen
import com.landanex.dijital.ui.screens.admin.AdminDashboardScreen
import com.landanex.dijital.ui.screens.admin.AdminDomainOrdersScreen
import com.landanex.dijital.ui.screens.admin.AdminHomeScreen
import com.landanex.dijital.ui.screens.admin.AdminLayoutScreen
import com.landanex.dijital.ui.screens.admin.AdminLicensesScreen
import com.landanex.dijital.ui.screens.admin.AdminLiveChatDetailScreen
import com.landanex.dijital.ui.screens.admin.AdminLiveChatScreen
import com.landanex.dijital.ui.screens.admin.AdminOrdersScreen
import com.landanex.dijital.ui.screens.admin.AdminPagesScreen
import com.landanex.dijital.ui.screens.admin.AdminProjectDetailScreen
import com.landanex.dijital.ui.screens.admin.AdminProjectsScreen
import com.landanex.dijital.ui.screens.admin.AdminReferralDetailScreen
import com.landanex.dijital.ui.screens.admin.AdminReferralsScreen
import com.landanex.dijital.ui.screens.admin.AdminSeoScreen
import com.landanex.dijital.ui.screens.admin.AdminWebmasterCampaignDetailScreen
import com.landanex.dijital.ui.screens.admin.AdminWebmasterCampaignsScreen
import com.landanex.dijital.ui.theme.BrandColors
import com.landanex.dijital.ui.theme.LandaNexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; the Scaffold's inner padding, applied to the
        // NavHost below, keeps screens clear of them.
        enableEdgeToEdge()

        // These three objects live as long as this activity instance. A recreated activity, for
        // example after rotation, builds new ones, and the session fields start again from what
        // ApiClient reports until refreshMe runs again.
        val api = ApiClient(applicationContext)
        val state = AppState(api)
        val themeManager = ThemeManager(applicationContext)

        setContent {
            // Reading themeManager.current inside setContent subscribes to that state, so a call
            // to ThemeManager.select recomposes from the theme down with the new colors.
            LandaNexTheme(theme = themeManager.current) {
                LandaNexApp(state, themeManager)
            }
        }
    }
}

@Composable
fun LandaNexApp(appState: AppState, themeManager: ThemeManager) {
    // One controller for the whole app, kept across recompositions; the bottom bar, both floating
    // buttons and every screen navigate through it.
    val navController = rememberNavController()
    // Verifies a stored login once at start: fills the user's name, drops a token the server refuses.
    LaunchedEffect(Unit) { appState.refreshMe() }
    // The bottom bar and the floating buttons each read the back stack on their own, so both react
    // to every navigation.
    Scaffold(
        bottomBar = {
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            val currentDestination = navBackStackEntry?.destination
            NavigationBar {
                bottomDestinations.forEach { item ->
                    val selected = currentDestination?.hierarchy?.any { it.route == item.route } == true
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            navController.navigate(item.route) {
                                // Pops back to the start destination (home) and saves the state of
                                // the popped screens, so each tab keeps its own stack. With
                                // launchSingleTop, a second tap on the open tab adds no copy, and
                                // restoreState brings back what was saved when that tab was last
                                // left.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = if (selected) item.selected else item.unselected,
                                contentDescription = item.label
                            )
                        },
                        label = { Text(item.label) }
                    )
                }
            }
        },
        floatingActionButton = {
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            // The chat screens' send buttons lie under these buttons, so they are left off there.
            if (navBackStackEntry?.destination?.route !in setOf("chat", "admin/canli-destek/{id}")) Column(horizontalAlignment = Alignment.End) {
                // The route compared above is the registered pattern, so "admin/canli-destek/{id}"
                // matches every chat detail whatever its id. ChatFab is stacked above
                // ThemeSwitcherFab, and the Column aligns both to the right edge.
                ChatFab(appState, navController)
                Spacer(Modifier.height(12.dp))
                ThemeSwitcherFab(themeManager)
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.padding(innerPadding)
        ) {
            // "home" is both the start destination and the first tab's route, so it must stay
            // registered under the same string the bottom bar uses.
            composable("home") { HomeScreen(appState, navController) }
            composable("hosting") {
                // The hosting tab reuses the shared category screen with a single category slug.
                CategoryProductsScreen(appState, navController, title = "Hosting", categorySlugs = listOf("web-hosting"))
            }
            composable("apps") {
                // The apps tab uses the same screen as hosting but passes three category slugs
                // under one title.
                CategoryProductsScreen(
                    appState,
                    navController,
                    title = "Uygulamalar",
                    categorySlugs = listOf("web-sitesi", "masaustu-uygulama", "mobil-uygulama")
                )
            }
            composable("contact") { ContactScreen(appState) }
            composable("account") { AccountScreen(appState, navController) }
            composable("domain") { DomainScreen(appState, navController) }
            composable("cart") { CartScreen(appState, navController) }
            // This is the only login route registered here, and it always sets popOnSuccess to
            // true.
            composable("login") { LoginScreen(appState, navController, popOnSuccess = true) }
            // Both arguments arrive as strings. Routes.category builds paths of this shape, with
            // the title encoded and the slugs joined by commas.
            composable("category/{title}/{slugs}") { backStack ->
                val title = backStack.arguments?.getString("title").orEmpty()
                // Slugs travel as a comma list, so "a,b" becomes [a, b]. A missing argument yields
                // a list holding one empty string, because splitting empty text returns [""].
                val slugs = backStack.arguments?.getString("slugs").orEmpty().split(",")
                CategoryProductsScreen(appState, navController, title, slugs)
            }
            composable("project/{id}") { backStack ->
                val id = backStack.arguments?.getString("id")?.toIntOrNull() ?: 0
                ProjectDetailScreen(appState, navController, id)
            }
            // Admin panel rotaları.
            composable("admin") { AdminHomeScreen(appState, navController) }
            // The admin routes are declared here without any role check; the screens receive
            // AppState, whose isAdmin field they can read.
            composable("admin/dashboard") { AdminDashboardScreen(appState, navController) }
            composable("admin/customers") { AdminCustomersScreen(appState) }
            composable("admin/orders") { AdminOrdersScreen(appState) }
            composable("admin/domain-orders") { AdminDomainOrdersScreen(appState) }
            composable("admin/licenses") { AdminLicensesScreen(appState) }
            composable("admin/coupons") { AdminCouponsScreen(appState) }
            composable("admin/campaigns") { AdminCampaignsScreen(appState) }
            composable("admin/pages") { AdminPagesScreen(appState) }
            composable("admin/seo") { AdminSeoScreen(appState) }
            composable("admin/layout") { AdminLayoutScreen(appState) }
            composable("admin/audit") { AdminAuditLogScreen(appState) }
            composable("admin/projects") { AdminProjectsScreen(appState, navController) }
            composable("admin/project/{id}") { backStack ->
                val id = backStack.arguments?.getString("id")?.toIntOrNull() ?: 0
                AdminProjectDetailScreen(appState, id)
            }
            composable("webmaster-campaigns") { WebmasterCampaignsScreen(appState, navController) }
            composable("webmaster-campaign/{slug}") { backStack ->
                val slug = backStack.arguments?.getString("slug").orEmpty()
                WebmasterCampaignDetailScreen(appState, slug)
            }
            composable("showcase") { ShowcaseScreen(appState, navController) }
            composable("showcase/{slug}") { backStack ->
                val slug = backStack.arguments?.getString("slug").orEmpty()
                ShowcaseDetailScreen(appState, slug)
            }
            composable("referral") { ReferralScreen(appState) }
            composable("downloads") { DownloadsScreen(appState) }
            composable("admin/webmaster-campaigns") { AdminWebmasterCampaignsScreen(appState, navController) }
            composable("admin/webmaster-campaign/{id}") { backStack ->
                val id = backStack.arguments?.getString("id")?.toIntOrNull() ?: 0
                AdminWebmasterCampaignDetailScreen(appState, id)
            }
            composable("admin/referrals") { AdminReferralsScreen(appState, navController) }
            composable("admin/referral/{id}") { backStack ->
                val id = backStack.arguments?.getString("id")?.toIntOrNull() ?: 0
                AdminReferralDetailScreen(appState, id)
            }
            // Canlı destek rotaları.
            composable("chat") { ChatScreen(appState) }
            composable("admin/canli-destek") { AdminLiveChatScreen(appState, navController) }
            // This pattern must match the string in the floating-button filter above, or the
            // buttons reappear over this screen's send button.
            composable("admin/canli-destek/{id}") { backStack ->
                val id = backStack.arguments?.getString("id")?.toIntOrNull() ?: 0
                AdminLiveChatDetailScreen(appState, id)
            }
            composable("admin/odeme-ayarlari") { AdminBillingScreen(appState) }
        }
    }
}

/**
 * The list order is the tab order. Each route must equal one registered in the NavHost, because
 * navigate() throws for a route the graph does not contain.
 */
private val bottomDestinations = listOf(
    BottomDest("home", "Anasayfa", Icons.Filled.Home, Icons.Outlined.Home),
    BottomDest("hosting", "Hosting", Icons.Filled.Dns, Icons.Outlined.Dns),
    BottomDest("apps", "Uygulamalar", Icons.Filled.Apps, Icons.Outlined.Apps),
    BottomDest("contact", "İletişim", Icons.Filled.Mail, Icons.Outlined.Mail),
    BottomDest("account", "Hesabım", Icons.Filled.Person, Icons.Outlined.Person)
)

/**
 * Sağ alttaki mini tema paleti: butona dokununca açılır, temalardan birini seçer.
 */
@Composable
private fun ThemeSwitcherFab(themeManager: ThemeManager) {
    // Whether the palette is open. The flag is lost, and the palette comes back closed, whenever
    // the button leaves composition, for example on the chat screens.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.BottomEnd) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The palette Card fades and expands in to the left of the button, in the same Row.
            AnimatedVisibility(visible = open) {
                Card(
                    modifier = Modifier.padding(end = 10.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors()
                ) {
                    Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
                        // There is one 30dp round swatch per AppTheme entry, in enum order, so a
                        // new enum constant appears here with no other change. The current theme's
                        // swatch gets a 2dp ring and the others 0dp, in the blueBright color
                        // BrandColors gives for the current theme.
                        AppTheme.entries.forEach { theme ->
                            Box(
                                modifier = Modifier
                                    .padding(3.dp)
                                    .size(30.dp)
                                    .clip(CircleShape)
                                    .background(swatchBrush(theme))
                                    .border(
                                        (if (themeManager.current == theme) 2 else 0).dp,
                                        BrandColors.forTheme(themeManager.current).blueBright,
                                        CircleShape
                                    )
                                    .clickable {
                                        // Selecting stores the theme in state and in preferences,
                                        // then closes the palette so the new colors show
                                        // unobstructed.
                                        themeManager.select(theme)
                                        open = false
                                    }
                            )
                        }
                    }
                }
            }
            // Toggles the palette; tapping a swatch also closes it.
            FloatingActionButton(onClick = { open = !open }) {
                Icon(Icons.Filled.Palette, contentDescription = "Tema")
            }
        }
    }
}

/** Temanın lacivert ve altın renklerinden örnek fırçası. */
private fun swatchBrush(theme: AppTheme): Brush {
    // This uses the same theme-to-colors lookup as the swatch border. The gradient runs from navy
    // to gold along linearGradient's default diagonal.
    val c = BrandColors.forTheme(theme)
    return Brush.linearGradient(listOf(c.navy, c.gold))
}

/** Sağ alttaki canlı destek (müşteri) butonu — her sekmeden erişilir. */
@Composable
private fun ChatFab(state: AppState, navController: NavHostController) {
    // Navigation to chat is not called directly; it is handed to requireLogin as the action to
    // run.
    FloatingActionButton(onClick = { requireLogin(state, navController) { navController.navigate("chat") } }) {
        Icon(Icons.Filled.SupportAgent, contentDescription = "Canlı destek")
    }
}
