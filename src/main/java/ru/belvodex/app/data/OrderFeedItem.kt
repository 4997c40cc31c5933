package ru.belvodex.app.data

import kotlinx.serialization.Serializable

/**
 * Модель заказа для ленты
 */
@Serializable
data class OrderFeedItem(
    val id: String,
    val car: Car,
    val category: String,             // Код категории
    val description: String,
    val media: List<String> = emptyList(),
    val desiredDate: Long? = null,    // Желаемая дата или null
    val format: String,
    val isNotDrivable: Boolean = false,
    val address: String = "",
    val distanceKm: Double = 0.0,
    val isUrgent: Boolean = false,
    val myBidId: String? = null,       // ID своей ставки (null = ставки нет)
    val createdAt: Long = 0L
)
