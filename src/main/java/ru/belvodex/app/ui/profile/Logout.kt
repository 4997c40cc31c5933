/*
 * Clears the stored session first, then navigates to the auth route.
 */
package ru.belvodex.app.ui.profile

import androidx.navigation.NavHostController
import ru.belvodex.app.AppContainer
import ru.belvodex.app.ui.Routes

/** Выход из аккаунта — на экран авторизации. */
suspend fun logout(container: AppContainer, nav: NavHostController) {
    container.session.clear()
    // popUpTo(0) with inclusive clears the back stack, so Back cannot return to earlier screens.
    nav.navigate(Routes.AUTH) { popUpTo(0) { inclusive = true } }
}
