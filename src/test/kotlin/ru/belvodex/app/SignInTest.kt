/*
 * Checks sign-in and session keeping: the UI flow with an e-mail code, a restart of the activity
 * from the saved session, and token refresh after the test moves its clock ahead. session() reads
 * the stored session fresh on each call.
 */
package ru.belvodex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

import ru.belvodex.app.data.RefreshIn
import ru.belvodex.app.data.SessionStore

class SignInTest : AppTest() {
    private fun session() = SessionStore(ApplicationProvider.getApplicationContext()).also { runBlocking { it.load() } }

    @Test
    fun startsOnSignInWithoutSession() {
        compose.onNodeWithText("Вход").assertExists()
        compose.onNodeWithText("Получить код").assertIsNotEnabled()
    }

    @Test
    fun signInLandsOnTheHomeOfTheRole() {
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
    }

    @Test
    fun wrongCodeShowsTheErrorAndStays() {
        type("E-mail", "anna@belvodex.test")
        click("Получить код")
        waitFor("Код из письма")
        type("Код из письма", "000000x")
        click("Войти")
        waitFor("Неверный код")
        compose.onNodeWithText("Войти").assertExists()
    }

    @Test
    fun aNewActivityOpensTheSavedHome() {
        signIn("ivan@belvodex.test", role = "механик", name = "Иван")
        waitFor("Лента заказов")
        // Closing the first activity and launching a new one must open the mechanic's home from
        // the saved session, with no sign-in button.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Лента заказов")
            compose.onNodeWithText("Получить код").assertDoesNotExist()
        }
    }

    @Test
    fun anExpiredTokenIsRefreshed() {
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        // Adding 2 × 86 400 000 ms moves now two days on, so the next profile load must get past
        // an expired access token.
        now += 2 * 86_400_000L
        click("Профиль")
        waitFor("anna@belvodex.test · заказчик")
        waitFor("Toyota Camry, 2014")
    }

    @Test
    fun aRefusedRefreshEndsTheSession() {
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        // Someone else spends the refresh token first, so the app's own is refused.
        runBlocking { apiAs("oleg@belvodex.test", "CUSTOMER", "Олег").refresh(RefreshIn(session().refreshToken()!!)) }
        now += 2 * 86_400_000L
        click("Профиль")
        // Polls for up to 10 000 ms and throws if the session is still there by then.
        compose.waitUntil(10_000) { !session().isLoggedIn }
        assertFalse(session().isLoggedIn)
    }
}
