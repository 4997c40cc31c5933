/*
 * Navigation callback that opens the screen of one feed order when invoked.
 */
package ru.belvodex.app.ui.contractor

import androidx.navigation.NavHostController

import ru.belvodex.app.data.OrderFeedItem
import ru.belvodex.app.ui.Routes

/** Открыть заказ из ленты. */
internal class OpenOrderAction(
    private val nav: NavHostController,
    private val o: OrderFeedItem,
) : () -> Unit {
    /**
     * The route comes from the id of the item captured at construction.
     */
    override fun invoke() { nav.navigate(Routes.cOrder(o.id)) }
}
