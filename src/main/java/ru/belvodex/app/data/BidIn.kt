/*
 * Holds one bid: work and parts prices, parts details, days until ready, warranty and a message.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

/**
 * Only priceWork and daysUntilReady have no default, so decoding fails if either is missing.
 */
@Serializable
data class BidIn(
    val priceWork: Int,
    val priceParts: Int = 0,
    val pickupPrice: Int = 0,
    val partsBy: String? = null,
    val partsType: String? = null,
    val daysUntilReady: Int,
    val warrantyDays: Int = 14,
    val message: String = "",
)
