/*
 * Drives the contractor's screens: orders and bids are set up through API clients, the mechanic
 * Иван signs in through the UI, and results are read back through anna's client. openAndBid starts
 * by clicking the order's description, so that text must be on screen when it is called. The tests
 * cover the feed, the bid form, the daily bid quota, the chat for a chosen bid and the list of own
 * bids.
 */
package ru.belvodex.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso.pressBack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

import ru.belvodex.app.data.BidIn
import ru.belvodex.app.data.SelectBidIn

class MechanicTest : AppTest() {
    private fun signInAsMechanic() {
        signIn("ivan@belvodex.test", role = "механик", name = "Иван")
        waitFor("Лента заказов")
    }

    private fun openAndBid(description: String, work: String, days: String) {
        click(description)
        waitFor("Ваш отклик")
        type("Работа, ₽", work)
        type("Срок, дней", days)
        compose.onNodeWithText("Отправить отклик").performScrollTo().performClick()
    }

    @Test
    fun theFeedShowsOpenOrdersAndOpensThem() {
        signInAsMechanic()
        waitFor("Открытых заказов пока нет — новые появятся здесь.")
        // These orders are made after the empty feed is shown. The tab switch through Профиль
        // brings the feed back with both of them.
        order()
        order("Не заводится", notDrivable = true)
        click("Профиль")
        click("Лента")
        waitFor("Не заводится")
        listOf("Стучит подвеска", "Не на ходу").forEach { compose.onNodeWithText(it).assertExists() }
        // Both cards must show the same place with a distance of 0 м, and both must show the У
        // механика format.
        compose.onAllNodesWithText("Центр · 0 м").assertCountEquals(2)
        compose.onAllNodesWithText("У механика · ", substring = true).assertCountEquals(2)
        click("Стучит подвеска")
        waitFor("Ваш отклик")
    }

    @Test
    fun aBidIsSentAndTheFeedShowsIt() {
        val o = order()
        signInAsMechanic()
        waitFor("Стучит подвеска")
        click("Стучит подвеска")
        // The daily counter reads 0 of 3 before the bid and 1 of 3 after it. The API then shows a
        // total equal to the 2500 typed for work.
        waitFor("Отклики сегодня: 0 из 3")
        openAndBid("Стучит подвеска", "2500", "2")
        waitFor("Отклик отправлен. Заказчик увидит его среди предложений.")
        waitFor("Отклики сегодня: 1 из 3")
        assertEquals(2500, runBlocking { anna.bids(o.id).single().priceTotal })
        pressBack()
        waitFor("Вы откликнулись")
    }

    @Test
    fun aBadPriceShowsTheErrorAndSendsNothing() {
        val o = order()
        signInAsMechanic()
        waitFor("Стучит подвеска")
        // An empty work price, and then words with an empty days field, must both stop at 'Введите
        // число' and leave the order with no bids.
        openAndBid("Стучит подвеска", "", "2")
        waitFor("Введите число")
        openAndBid("Стучит подвеска", "две тысячи", "")
        waitFor("Введите число")
        assertEquals(0, runBlocking { anna.bids(o.id).size })
    }

    @Test
    fun pastTheDaysQuotaTheRefusalShows() {
        val ivan = apiAs("ivan@belvodex.test", "CONTRACTOR", "Иван")
        // Three bids placed through the API use up a quota of 3 a day, so the fourth, sent through
        // the UI, is refused.
        runBlocking { repeat(3) { ivan.createBid(order("Заказ $it").id, BidIn(priceWork = 1000, daysUntilReady = 1)) } }
        order("Четвёртый")
        signInAsMechanic()
        waitFor("Четвёртый")
        openAndBid("Четвёртый", "1000", "1")
        waitFor("Лимит откликов на сегодня исчерпан", substring = true)
    }

    @Test
    fun theChosenMechanicGetsTheChat() {
        val o = order()
        val ivan = apiAs("ivan@belvodex.test", "CONTRACTOR", "Иван")
        // Иван's bid is created and selected in one call chain, so he signs in already chosen.
        runBlocking { anna.selectBid(o.id, SelectBidIn(ivan.createBid(o.id, BidIn(priceWork = 1000, daysUntilReady = 1)).id)) }
        signInAsMechanic()
        click("Отклики")
        waitFor("Выбран")
        click("Выбран")
        waitFor("Открыть чат с заказчиком")
        click("Открыть чат с заказчиком")
        waitFor("Ходовая · Toyota Camry")
        waitFor("Сообщение")
    }

    @Test
    fun myBidsShowTheirStatusAndPrices() {
        val first = order("Первый")
        val second = order("Второй")
        val ivan = apiAs("ivan@belvodex.test", "CONTRACTOR", "Иван")
        val petr = apiAs("petr@belvodex.test", "CONTRACTOR", "Пётр")
        runBlocking {
            ivan.createBid(first.id, BidIn(priceWork = 1000, priceParts = 500, daysUntilReady = 1))
            ivan.createBid(second.id, BidIn(priceWork = 2000, daysUntilReady = 1))
            // Selecting Пётр's bid on the second order must leave Иван's bid there Не выбран and
            // his bid on the first order Активен.
            anna.selectBid(second.id, SelectBidIn(petr.createBid(second.id, BidIn(priceWork = 1500, daysUntilReady = 1)).id))
        }
        signInAsMechanic()
        click("Отклики")
        waitFor("Мои отклики")
        waitFor("Активен")
        compose.onNodeWithText("Не выбран").assertExists()
        // Prices group thousands with a no-break space.
        listOf("1\u00a0500 ₽", "2\u00a0000 ₽").forEach { compose.onNodeWithText(it).assertExists() }
        click("Активен")
        waitFor("Первый")
    }
}
