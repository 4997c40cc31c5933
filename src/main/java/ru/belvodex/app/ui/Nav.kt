package ru.belvodex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import ru.belvodex.app.AppContainer
import ru.belvodex.app.ui.auth.AuthScreen
import ru.belvodex.app.ui.chat.ChatScreen
import ru.belvodex.app.ui.theme.surfaceCard

@Composable
fun AppNav(container: AppContainer) {
    val nav = rememberNavController()
    val loggedIn = container.session.isLoggedIn()
    // A missing role is treated as "CUSTOMER", matching the fallback in HomeScaffold.
    val role = container.session.role ?: "CUSTOMER"
    val start = if (loggedIn) homeOf(role) else "auth"
    NavHost(navController = nav, startDestination = start) {
        composable("auth") { AuthScreen(container, nav) }
        composable("orders") { ordersScreen(nav, container) }
        composable("create") { createScreen(nav, container) }
        composable("order/{orderId}") { orderScreen(container, nav) }
        composable("order/{orderId}/bids") { bidsScreen(container, nav) }
        composable("feed") { feedScreen(nav, container) }
        composable("corder/{orderId}") { corderScreen(container, nav) }
        composable("mybids") { myBidsScreen(nav, container) }
        composable("chats") { chatsScreen(nav, container) }
        // If the orderId argument is absent, this destination draws nothing.
        composable("chat/{orderId}") { back ->
            back.arguments?.getString("orderId")?.let { ChatScreen(container, nav, it) }
        }
        composable("profile") { profileScreen(nav, container) }
    }
}

/**
 * Only the exact string "CONTRACTOR" leads to "feed"; any other role, including unknown ones, goes
 * to "orders". Keep this in step with the tab sets in HomeScaffold.
 */
fun homeOf(role: String) = if (role == "CONTRACTOR") "feed" else "orders"

@Composable
fun HomeScaffold(nav: NavHostController, container: AppContainer, current: String, content: @Composable () -> Unit) {
    val role = container.session.role ?: "CUSTOMER"
    // Each tab route must match a route registered in AppNav. "chats" and "profile" are shared by
    // both roles.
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
    val backStack by nav.currentBackStackEntryAsState()
    // This is the route pattern, such as "order/{orderId}", not the filled-in path. It is null
    // before any entry is on the back stack.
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
