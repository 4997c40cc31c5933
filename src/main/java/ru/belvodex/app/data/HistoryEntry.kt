/*
 * One status change of an order, as returned by orderHistory; fromStatus and reason may be
 * missing.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntry(
    val fromStatus: String? = null,
    val toStatus: String,
    val actorName: String,
    val reason: String? = null,
    val createdAt: Long,
)
