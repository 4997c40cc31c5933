/*
 * Serializable message with optional text and image URL, each defaulting to null when absent.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageIn(
    val text: String? = null,
    val imageUrl: String? = null
)
