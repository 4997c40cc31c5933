/*
 * Serializable request body carrying a refresh token as its only field.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshIn(val refreshToken: String)
