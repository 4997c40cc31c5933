/*
 * Builds the navigation graph and the bottom-tab shell that wraps the home screens. AppNav picks
 * the start destination from the session and registers every route. Tab routes render inside
 * HomeScaffold, which highlights a tab from the current back-stack route. Order screens read
 * orderId from their own back-stack entry. homeOf is the only mapping from role to home route, and
 * both the start destination and the tabs' popUpTo use it.
 */
package ru.belvodex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import ru.belvodex.app.AppContainer
import ru.belvodex.app.ui.auth.AuthScreen
import ru.belvodex.app.ui.chat.ChatScreen
import ru.belvodex.app.ui.chat.ThreadsScreen
import ru.belvodex.app.ui.contractor.ContractorOrderScreen
import ru.belvodex.app.ui.contractor.FeedScreen
import ru.belvodex.app.ui.contractor.MyBidsScreen
import ru.belvodex.app.ui.customer.BidsScreen
import ru.belvodex.app.ui.customer.CreateOrderScreen
import ru.belvodex.app.ui.customer.OrderDetailScreen
import ru.belvodex.app.ui.customer.OrdersScreen
import ru.belvodex.app.ui.profile.ProfileScreen
import ru.belvodex.app.ui.theme.surfaceCard

@Composable
fun AppNav(container: AppContainer) {
    // One controller is remembered across recompositions and passed to every screen.
    val nav = rememberNavController()
    val loggedIn = container.session.isLoggedIn
    // A null role is treated as a customer, so a logged-in session without a role starts on
    // "orders".
    val role = container.session.role ?: "CUSTOMER"
    // Example: a logged-in "CONTRACTOR" starts on "feed"; a logged-out user starts on "auth"
    // whatever the role.
    val start = if (loggedIn) homeOf(role) else "auth"
    NavHost(navController = nav, startDestination = start) {
        composable("auth") { AuthScreen(container, nav) }
        composable("orders") { ordersScreen(nav, container) }
        composable("create") { createScreen(nav, container) }
        // The {orderId} placeholder becomes a string argument on the entry, which orderScreen,
        // bidsScreen and corderScreen read back through orderIdArg.
        composable("order/{orderId}") { orderScreen(container, nav) }
        composable("order/{orderId}/bids") { bidsScreen(container, nav) }
        composable("feed") { feedScreen(nav, container) }
        composable("corder/{orderId}") { corderScreen(container, nav) }
        composable("mybids") { myBidsScreen(nav, container) }
        composable("chats") { chatsScreen(nav, container) }
        // If the argument is missing, let is skipped and this destination draws nothing.
        composable("chat/{orderId}") { back ->
            back.arguments?.getString("orderId")?.let { ChatScreen(container, nav, it) }
        }
        composable("profile") { profileScreen(nav, container) }
    }
}

/**
 * Only the exact string "CONTRACTOR" maps to "feed"; any other role, including the "CUSTOMER"
 * default, maps to "orders".
 */
fun homeOf(role: String) = if (role == "CONTRACTOR") "feed" else "orders"

@Composable
fun HomeScaffold(nav: NavHostController, container: AppContainer, current: String, content: @Composable () -> Unit) {
    // This uses the same null default as AppNav, so the tabs match the start destination.
    val role = container.session.role ?: "CUSTOMER"
    val tabs = if (role == "CONTRACTOR") listOf(
        Triple("feed", "Лента", Icons.Filled.Search),
        Triple("mybids", "Отклики", Icons.Filled.Build),
        Triple("chats", "Чаты", Icons.Filled.Email),
        Triple("profile", "Профиль", Icons.Filled.Person),
    ) else listOf(
        Triple("orders", "Заказы", Icons.Filled.List),
        Triple("create", "Создать", Icons.Filled.AddCircle),
        Triple("chats", "Чаты", Icons.Filled.Email),
        Triple("profile", "Профиль", Icons.Filled.Person),
    )
    // The back stack is collected as state, so the bar recomposes when navigation changes the top
    // entry; before any entry exists the route is null and no tab is selected.
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = surfaceCard) {
                navigationItems(tabs, route, nav, role)
            }
        },
        content = { padding -> Box(Modifier.padding(padding)) { content() } },
    )
}

/** Один пункт нижней панели на вкладку; вкладка открывается одна, поверх домашней. */
@Composable
fun RowScope.navigationItems(
    tabs: List<Triple<String, String, ImageVector>>,
    current: String?,
    nav: NavHostController,
    role: String,
) {
    // Each role's list has distinct routes, and selection is exact string equality, so at most one
    // tab is highlighted.
    tabs.forEach { (route, label, icon) ->
        NavigationBarItem(
            selected = route == current,
            onClick = {
                nav.navigate(route) {
                    // The home route stays and everything above it is removed. For example, a
                    // contractor going feed, then mybids, then chats is left with the stack feed,
                    // chats, and Back returns to feed.
                    popUpTo(homeOf(role))
                    // Tapping the tab already on top reuses that entry instead of pushing a
                    // duplicate.
                    launchSingleTop = true
                }
            },
            icon = { Icon(icon, contentDescription = null) },
            label = { Text(label) },
        )
    }
}

// Вкладки: экран внутри HomeScaffold, current — маршрут вкладки.
@Composable
fun ordersScreen(nav: NavHostController, container: AppContainer) =
    HomeScaffold(nav, container, "orders") { OrdersScreen(container, nav) }

@Composable
fun createScreen(nav: NavHostController, container: AppContainer) =
    HomeScaffold(nav, container, Routes.CREATE) { CreateOrderScreen(container, nav) }

@Composable
fun feedScreen(nav: NavHostController, container: AppContainer) =
    HomeScaffold(nav, container, Routes.FEED) { FeedScreen(container, nav) }

@Composable
fun myBidsScreen(nav: NavHostController, container: AppContainer) =
    HomeScaffold(nav, container, Routes.MY_BIDS) { MyBidsScreen(container, nav) }

@Composable
fun chatsScreen(nav: NavHostController, container: AppContainer) =
    HomeScaffold(nav, container, Routes.CHATS) { ThreadsScreen(container, nav) }

@Composable
fun profileScreen(nav: NavHostController, container: AppContainer) =
    HomeScaffold(nav, container, Routes.PROFILE) { ProfileScreen(container, nav) }

// Экраны заказа: orderId — из своей записи стека.
@Composable
fun orderScreen(container: AppContainer, nav: NavHostController) = OrderDetailScreen(container, nav, orderIdArg())

/**
 * orderIdArg must run inside the destination's content so that LocalViewModelStoreOwner is that
 * entry, or the cast throws. orEmpty turns a missing argument into a non-null String.
 */
@Composable
fun bidsScreen(container: AppContainer, nav: NavHostController) = BidsScreen(container, nav, orderIdArg())

@Composable
fun corderScreen(container: AppContainer, nav: NavHostController) = ContractorOrderScreen(container, nav, orderIdArg())

/** NavHost hands each destination its own back-stack entry as the ViewModelStoreOwner. */
@Composable
private fun orderIdArg(): String =
    (LocalViewModelStoreOwner.current as NavBackStackEntry).arguments?.getString("orderId").orEmpty()
