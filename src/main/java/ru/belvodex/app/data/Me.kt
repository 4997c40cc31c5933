package ru.belvodex.app.data

import kotlinx.serialization.Serializable

/** Собственный аккаунт. */
@Serializable
data class Me(
    val id: String,
    val role: String,
    val name: String,
    val email: String,
    val emailVerified: Boolean = false,
    val avatarUrl: String? = null,
    val hasPassword: Boolean = false,
    val plan: String = "FREE",
    val createdAt: Long = 0
)
