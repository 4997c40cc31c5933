/*
 * Serializable token, refresh token, user id and role; every field is required.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(
    val token: String,
    val refreshToken: String,
    val userId: String,
    val role: String,
)
