/*
 * Describes one bid on an order as a serializable value holding prices, parts, readiness and
 * warranty terms, and contractor details.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoded; priceTotal is kept as given, not summed from
 * the other prices.
 */
@Serializable
data class Bid(
    val id: String,
    val orderId: String,
    val status: String,
    val priceWork: Int,
    val priceParts: Int = 0,
    val pickupPrice: Int = 0,
    val priceTotal: Int = 0,
    val partsBy: String? = null,
    val partsType: String? = null,
    val daysUntilReady: Int = 0,
    val warrantyDays: Int = 14,
    val message: String = "",
    val contractorId: String = "",
    val contractorName: String = "",
    val contractorVerified: Boolean = false,
    val contractorRating: Double? = null,
    val contractorIsPro: Boolean = false,
    val distanceKm: Double? = null,
    val createdAt: Long = 0,
)
