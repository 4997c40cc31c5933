package ru.belvodex.app.data

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// Заявки
// ─────────────────────────────────────────────────────────────────────────────

/** Заявка заказчика. */
@Serializable
data class Order(
    val id: String,
    val status: String,
    val customerId: String,
    val car: Car,
    val category: String,
    val description: String,
    val media: List<String> = emptyList(),
    val mediaAfter: List<String> = emptyList(),
    val desiredDate: Long? = null,
    val format: String,
    val isNotDrivable: Boolean = false,
    val address: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val isUrgent: Boolean = false,
    val chosenContractorId: String? = null,
    val myBidId: String? = null,
    val bidCount: Int? = null,
    val unassignedOnce: Boolean = false,
    val expiresAt: Long = 0L,
    val createdAt: Long = 0L,
)
