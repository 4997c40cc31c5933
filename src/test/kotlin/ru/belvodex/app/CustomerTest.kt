/*
 * Drives the customer's screens with Compose UI checks while orders and bids are set up through
 * API clients, then reads the server's state back through those clients to confirm what the UI
 * did. Each test signs in as anna and waits for a text to appear before acting on it. Orders made
 * by order() appear as 'Стучит подвеска' under 'Ходовая · Toyota Camry'.
 */
package ru.belvodex.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso.pressBack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

import ru.belvodex.app.data.BidIn

class CustomerTest : AppTest() {
    private fun mechanic(name: String) = apiAs("${name.lowercase()}@belvodex.test", "CONTRACTOR", name)

    /**
     * performScrollTo fails unless exactly one node has the text, so this also checks that the
     * text is unique.
     */
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun myOrdersShowTheirCardsAndOpen() {
        signIn("anna@belvodex.test")
        // The empty list is seen before the order exists. Going to Профиль and back to Заказы then
        // shows the list again, with the order and its one bid.
        waitFor("Пока нет заказов. Создайте первый — механики Магадана увидят его в ленте.")
        val o = order()
        runBlocking { mechanic("Иван").createBid(o.id, BidIn(priceWork = 2000, daysUntilReady = 1)) }
        click("Профиль")
        click("Заказы")
        waitFor("Ходовая · Toyota Camry")
        listOf("Открыт", "Стучит подвеска", "У механика").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("1 откл. · ", substring = true).assertExists()
        click("Стучит подвеска")
        waitFor("Описание")
    }

    @Test
    fun createOrderOpensItsDetailAndBackGoesToOrders() {
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        click("Создать")
        waitFor("Lada Niva")
        compose.onNodeWithText("Toyota Camry").assertIsSelected()
        click("Lada Niva")
        click("Двигатель")
        // Publishing stays disabled until both the description and the address are filled. Here
        // neither is filled, and at the next check only the description is.
        compose.onNodeWithText("Опубликовать заказ").performScrollTo().assertIsNotEnabled()
        type("Опишите проблему подробно", "Не заводится")
        compose.onNodeWithText("Опубликовать заказ").assertIsNotEnabled()
        compose.onNodeWithText("Адрес / район Магадана").performScrollTo()
        type("Адрес / район Магадана", "Пролетарская, 10")
        scrollClick("Опубликовать заказ")
        waitFor("Двигатель · Lada Niva")
        compose.onNodeWithText("Отклики · 0").assertExists()
        pressBack()
        waitFor("Мои заказы")
        compose.onNodeWithText("Двигатель · Lada Niva").assertExists()
        assertEquals("Пролетарская, 10", runBlocking { anna.myOrders().single().address })
    }

    @Test
    fun orderDetailShowsHistoryAndCancels() {
        // The order is made before sign-in, so the first load of the list already has it.
        order()
        signIn("anna@belvodex.test")
        waitFor("Стучит подвеска")
        click("Стучит подвеска")
        waitFor("История")
        compose.onNodeWithText("• Открыт — Анна", substring = true).assertExists()
        // Cancelling must add Анна's second history line, show the reason and remove the cancel
        // button. The API status then confirms the cancellation on the server.
        click("Отменить заявку")
        waitFor("Отменён")
        waitFor("• Отменён — Анна", substring = true)
        compose.onNodeWithText("(Отменён заказчиком)", substring = true).assertExists()
        compose.onNodeWithText("Отменить заявку").assertDoesNotExist()
        assertEquals("CANCELLED", runBlocking { anna.myOrders().single().status })
    }

    @Test
    fun choosingABidAssignsTheOrderAndOpensItsChat() {
        val o = order()
        runBlocking {
            mechanic("Иван").createBid(o.id, BidIn(priceWork = 3000, daysUntilReady = 2, message = "Сделаю быстро"))
            mechanic("Пётр").createBid(o.id, BidIn(priceWork = 2500, daysUntilReady = 5))
        }
        signIn("anna@belvodex.test")
        waitFor("Стучит подвеска")
        click("Стучит подвеска")
        waitFor("Отклики · 2")
        click("Отклики · 2")
        // Waiting for Иван's message makes sure the bid cards are drawn before the buttons are
        // indexed.
        waitFor("«Сделаю быстро»")
        // Sorted by price, Пётр's comes first; Иван's is chosen.
        compose.onAllNodesWithText("Выбрать")[1].performClick()
        waitFor("Выбрать этого механика?")
        // Confirming opens the chat, known by its title and message field. Back on the bids list,
        // the other bid reads Не выбран and no Выбрать button is left.
        click("Да, выбрать")
        waitFor("Ходовая · Toyota Camry")
        waitFor("Сообщение")
        assertEquals("ASSIGNED", runBlocking { anna.order(o.id).status })
        pressBack()
        waitFor("Выбран")
        compose.onNodeWithText("Не выбран").assertExists()
        compose.onNodeWithText("Выбрать").assertDoesNotExist()
    }

    @Test
    fun theFlagsSetTheFormat() {
        signIn("anna@belvodex.test")
        waitFor("Мои заказы")
        click("Создать")
        waitFor("Toyota Camry")
        compose.onNodeWithText("У механика").assertIsSelected()
        // Marking the car not drivable switches the format to Эвакуатор and disables У механика.
        // Asking for pickup from home then switches it to Забор механиком.
        scrollClick("Машина не на ходу")
        compose.onNodeWithText("Эвакуатор").assertIsSelected()
        compose.onNodeWithText("У механика").assertIsNotEnabled()
        scrollClick("Нужно забрать машину от дома")
        compose.onNodeWithText("Забор механиком").assertIsSelected()
        type("Опишите проблему подробно", "Не заводится")
        compose.onNodeWithText("Адрес / район Магадана").performScrollTo()
        type("Адрес / район Магадана", "Марчекан")
        scrollClick("Опубликовать заказ")
        waitFor("Забор механиком")
        val created = runBlocking { anna.myOrders().single() }
        // One pair compares both saved fields in a single assertion.
        assertEquals("pickup_by_contractor" to true, created.format to created.isNotDrivable)
    }

    @Test
    fun bidCardsShowTheirPricesAndDays() {
        val o = order()
        // Days 0, 1, 3 and 5 read 'сегодня', 'готов за 1 день', '3 дня' and '5 дней'. Parts and
        // pickup prices show when set, joined by ' · ' when a bid has both, as with Олег's 300 and
        // 500.
        runBlocking {
            mechanic("Иван").createBid(o.id, BidIn(priceWork = 1000, daysUntilReady = 0))
            mechanic("Пётр").createBid(o.id, BidIn(priceWork = 1100, priceParts = 800, daysUntilReady = 1))
            mechanic("Олег").createBid(o.id, BidIn(priceWork = 1200, priceParts = 300, pickupPrice = 500, daysUntilReady = 3))
            mechanic("Ефим").createBid(o.id, BidIn(priceWork = 1300, pickupPrice = 400, daysUntilReady = 5))
        }
        signIn("anna@belvodex.test")
        waitFor("Стучит подвеска")
        click("Стучит подвеска")
        waitFor("Отклики · 4")
        click("Отклики · 4")
        waitFor("забор бесплатно")
        // Each scroll also asserts that its label is on exactly one node.
        listOf(
            "сегодня", "готов за 1 день", "готов за 3 дня", "готов за 5 дней",
            "запчасти 800 ₽", "запчасти 300 ₽ · забор 500 ₽", "забор 400 ₽",
        ).forEach { compose.onNodeWithText(it).performScrollTo() }
        compose.onAllNodesWithText("забор бесплатно").assertCountEquals(1)
    }
}
