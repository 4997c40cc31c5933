package ru.belvodex.app.data

import kotlinx.serialization.Serializable

/** Квота на отклики по текущему тарифу. */
@Serializable
data class Quota(
    val bidsPerDay: Int,
    val usedToday: Int,
    val resetsAt: Long = 0L,
)
