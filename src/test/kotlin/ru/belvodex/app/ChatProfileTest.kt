/*
 * UI tests of chats, profiles, tabs, log-out and dark mode. Each signs one side in through the
 * screens while the other side acts through AppTest's API clients. chosenOrder supplies orders
 * with a chosen contractor, which the chat checks need. chatsDown makes the chat endpoints fail
 * for the span of a block, to check recovery. The checks wait on visible text or poll the server
 * through the API, so they pass however long loads and polls take within the 10 s limits.
 */
package ru.belvodex.app

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBackUnconditionally
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import ru.belvodex.app.data.BidIn
import ru.belvodex.app.data.ChatMessageIn
import ru.belvodex.app.data.SelectBidIn
import ru.belvodex.app.ui.theme.DarkBelvodexColors

class ChatProfileTest : AppTest() {
    /**
     * Built on first use, so tests that never involve the contractor do not sign one up.
     */
    private val ivan by lazy { apiAs("ivan@belvodex.test", "CONTRACTOR", "Иван") }

    /** An order of Анна's with Иван chosen, so the pair has a chat. */
    private fun chosenOrder() = runBlocking {
        val o = order()
        // The contractor bids 1000 for the work, ready in one day, and the customer selects that
        // bid. selectBid's result is returned, and its id is used for the chat.
        anna.selectBid(o.id, SelectBidIn(ivan.createBid(o.id, BidIn(priceWork = 1000, daysUntilReady = 1)).id))
    }

    /**
     * Text alone could also match a heading with the same words. Adding isSelectable narrows the
     * match to the tab item.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    @Test
    fun threadsListTheChatsOfTheSide() {
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        click("Чаты")
        waitFor("Чат откроется после выбора исполнителя — контакты защищены.")
        // The order is chosen after the chat list has already loaded empty. Going to Профиль and
        // back makes the list load again and show the new thread.
        chosenOrder()
        click("Профиль")
        tab("Чаты").performClick()
        waitFor("Ходовая · Toyota Camry")
        click("Ходовая · Toyota Camry")
        waitFor("Сообщение")
    }

    @Test
    fun aChatShowsSendsAndMarksRead() {
        val o = chosenOrder()
        runBlocking { ivan.sendMessage(o.id, ChatMessageIn("Здравствуйте!")) }
        // The greeting counts as unread before the customer opens the chat.
        assertEquals(1, runBlocking { anna.threads().single().unreadCount })
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        tab("Чаты").performClick()
        waitFor("Ходовая · Toyota Camry")
        click("Ходовая · Toyota Camry")
        waitFor("Здравствуйте!")
        compose.onNodeWithText("Иван").assertExists()
        // Opening the chat marks it read on the server, and the test polls the API until the count
        // drops to 0.
        compose.waitUntil(10_000) { runBlocking { anna.threads().single().unreadCount } == 0 }
        // The send button is found by position, as the last clickable node that sits beside a
        // text-input node.
        val send = compose.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction())).onLast()
        // Send is pressed with an empty field first. The count of 2 below, the greeting plus the
        // typed message, shows that this press sent nothing.
        send.performClick()
        type("Сообщение", "Когда сможете?")
        send.performClick()
        compose.waitUntil(10_000) { runBlocking { ivan.messages(o.id).size } == 2 }
        // The field is cleared, and the message stands once, in the list.
        waitFor("Сообщение")
        waitFor("Когда сможете?")
        // Mine on the right and below; the other side's on the left.
        val width = compose.onRoot().fetchSemanticsNode().size.width
        // onNodeWithText demands exactly one match, so this fetch also checks that the sent text
        // is not shown twice.
        val mine = compose.onNodeWithText("Когда сможете?").fetchSemanticsNode().boundsInRoot
        val theirs = compose.onNodeWithText("Здравствуйте!").fetchSemanticsNode().boundsInRoot
        // Half the root width splits the sides. For example, on a 400 px root a sent bubble must
        // end past 200 and a received one must start before it.
        assertTrue(mine.right > width / 2 && theirs.left < width / 2 && mine.top > theirs.top)
        runBlocking { ivan.sendMessage(o.id, ChatMessageIn("Завтра в десять")) }
        // This message arrives with no action in the UI, so the open chat has to pick it up on its
        // own.
        waitFor("Завтра в десять")
    }

    /** The server answers the chat calls with 503 while [block] runs. */
    private fun chatsDown(block: () -> Unit) {
        // sendResponseHeaders with -1 sends no body. apiCall then falls back to the status
        // message, "Ошибка сервера: HTTP 503", which the test waits for.
        val drop = stub.http.createContext("/chats/") { it.sendResponseHeaders(503, -1); it.close() }
        // Removed in finally, so a failing block cannot leave the chat endpoints down for the rest
        // of the test.
        try { block() } finally { stub.http.removeContext(drop) }
    }

    @Test
    fun aChatComesBackAfterAFailedLoadOrSend() {
        val o = chosenOrder()
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        tab("Чаты").performClick()
        waitFor("Ходовая · Toyota Camry")
        chatsDown {
            click("Ходовая · Toyota Camry")
            waitFor("Ошибка сервера: HTTP 503")
        }
        // Retry loads at once, long before the next poll five seconds on.
        compose.mainClock.autoAdvance = false
        val start = compose.mainClock.currentTime
        click("Повторить")
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); shows("Сообщение") }
        // Less than 1000 ms of frames means the reload did not wait for a poll interval.
        assertTrue(compose.mainClock.currentTime - start < 1_000)
        compose.mainClock.autoAdvance = true
        type("Сообщение", "Когда сможете?")
        val send = compose.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction())).onLast()
        // The text was typed before the outage, so after the failed send it must still be in the
        // field.
        chatsDown {
            send.performClick()
            waitFor("Ошибка сервера: HTTP 503")
        }
        // The next poll brings the chat back, with the text still in the field.
        waitFor("Когда сможете?")
        send.performClick()
        // Exactly one message reaches the contractor, so the failed send left nothing on the
        // server.
        compose.waitUntil(10_000) { runBlocking { ivan.messages(o.id).size } == 1 }
    }

    @Test
    fun aCustomersProfileShowsTheGarage() {
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        click("Профиль")
        waitFor("Toyota Camry, 2014")
        listOf("Анна", "anna@belvodex.test · заказчик", "Lada Niva, 2019", "VIN ···2345").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Заказчикам сервис бесплатен", substring = true).assertExists()
    }

    @Test
    fun aMechanicsProfileShowsPlanQuotaAndPro() {
        signIn("ivan@belvodex.test", role = "механик", name = "Иван")
        waitFor("Лента заказов")
        click("Профиль")
        // A fresh contractor starts on FREE with 0 of 3 bids used. The role line reads
        // "исполнитель", although the chip picked at sign-in says "механик".
        waitFor("990 ₽/мес или 9900 ₽/год")
        listOf("ivan@belvodex.test · исполнитель", "FREE", "Отклики сегодня: 0 из 3", "✓ Отклики без лимита")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun logOutEmptiesTheBackStackAndStaysOut() {
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        click("Профиль")
        waitFor("Выйти из аккаунта")
        click("Выйти из аккаунта")
        waitFor("Получить код")
        // Nothing is behind the sign-in screen, so Back closes the app.
        pressBackUnconditionally()
        // With nothing under sign-in, Back finishes the activity. A fresh launch still lands on
        // sign-in, so the log-out was stored in the session, not only shown on screen.
        compose.activityRule.scenario.onActivity { assertTrue(it.isFinishing) }
        ActivityScenario.launch(MainActivity::class.java).use { waitFor("Получить код") }
    }

    @Test
    fun theTabsFollowTheRole() {
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        val tabs = listOf("Заказы" to "Мои заказы", "Создать" to "Новый заказ", "Чаты" to "Чат откроется после выбора исполнителя — контакты защищены.", "Профиль" to "Гараж")
        tabs.forEach { (label, shows) ->
            tab(label).performClick()
            waitFor(shows)
            // After each click, exactly the clicked tab is selected and every other tab is not.
            tabs.forEach { (other, _) -> if (other == label) tab(other).assertIsSelected() else tab(other).assertIsNotSelected() }
        }
        // The loop ends on the last tab, Профиль, which holds the log-out button.
        click("Выйти из аккаунта")
        waitFor("Получить код")
        signIn("ivan@belvodex.test", role = "механик", name = "Иван")
        waitFor("Лента заказов")
        listOf("Лента", "Отклики", "Чаты", "Профиль").forEach { tab(it).assertExists() }
        // The customer's orders tab is absent for the contractor.
        tab("Заказы").assertDoesNotExist()
        tab("Отклики").performClick()
        waitFor("Мои отклики")
    }

    @Test
    @Config(qualifiers = "+night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkModeTakesTheDarkPalette() {
        // +night switches to the dark configuration, and NATIVE graphics mode makes the capture
        // hold real rendered pixels.
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        // Sign-in is showing, so this pixel at the left edge, half way down, comes from the
        // Surface that MainActivity places under every screen.
        assertEquals(DarkBelvodexColors.bg.toArgb(), shot.getPixel(2, shot.height / 2))
    }
}
