/*
 * Serializable request body naming one bid by its identifier string.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SelectBidIn(val bidId: String)
