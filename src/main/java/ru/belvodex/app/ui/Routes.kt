/*
 * Route patterns and matching builders; each builder fills the pattern's {orderId} placeholder, so
 * a pattern and its builder must change together.
 */
package ru.belvodex.app.ui

object Routes {
    const val CREATE = "create"
    const val MY_BIDS = "mybids"
    const val C_ORDER = "corder/{orderId}"
    const val BIDS = "order/{orderId}/bids"
    const val FEED = "feed"
    const val ORDER = "order/{orderId}"
    const val CHATS = "chats"
    const val CHAT = "chat/{orderId}"
    const val PROFILE = "profile"
    // Авторизация
    const val AUTH = "auth"

    /**
     * For example, cOrder("42") yields "corder/42", matching C_ORDER.
     */
    fun cOrder(id: String) = "corder/$id"
    fun bids(id: String) = "order/$id/bids"
    fun order(id: String) = "order/$id"
    fun chat(id: String) = "chat/$id"
}
