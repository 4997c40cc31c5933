/*
 * Serializable subscription state; currentPeriodEnd, autopayEnabled and quota may be omitted when
 * decoding and then take their defaults.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val plan: String,
    val status: String,
    val currentPeriodEnd: Long? = null,
    val autopayEnabled: Boolean = false,
    val quota: Quota? = null,
)
