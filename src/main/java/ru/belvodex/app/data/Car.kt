package ru.belvodex.app.data

import kotlinx.serialization.Serializable

// ===== Автомобиль =====

@Serializable
data class Car(
    val id: String,
    val make: String,
    val model: String,
    val year: Int,
    val vin: String? = null,
    val photoUrl: String? = null
)
