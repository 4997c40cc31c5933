/*
 * Serializable summary of an order's chat thread; last-message fields default to null and
 * unreadCount defaults to zero.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatThread(
    val orderId: String,
    val orderTitle: String,
    val counterpartName: String,
    val lastMessageText: String? = null,
    val lastMessageAt: Long? = null,
    val unreadCount: Int = 0
)
