package ru.belvodex.app.data

import kotlinx.serialization.Serializable

// ===== Чат заказа =====

@Serializable
data class ChatMessage(
    val id: String,
    val orderId: String,
    val senderId: String,
    val senderName: String,
    val text: String? = null,
    val imageUrl: String? = null,
    val createdAt: Long
)
