package ru.belvodex.app.data

import kotlinx.serialization.Serializable

/** Тариф. Цены — в рублях. */
@Serializable
data class Plan(
    val code: String,
    val title: String,
    val priceMonthRub: Int,    // рублей/мес
    val priceYearRub: Int,     // рублей/год
    val bidsPerDay: Int,
    val features: List<String> = emptyList(),
)
