/*
 * Holds the input for one order as a serializable value, with defaults for media, date, address
 * and the two flags.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults may be missing, while carId, category, description,
 * format, lat and lon must be present.
 */
@Serializable
data class OrderIn(
    val carId: String,
    val category: String,
    val description: String,
    val media: List<String> = emptyList(),
    val desiredDate: Long? = null,
    val format: String,
    val isNotDrivable: Boolean = false,
    val address: String = "",
    val lat: Double,
    val lon: Double,
    val isUrgent: Boolean = false,
)
