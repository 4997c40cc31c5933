/*
 * Serializable payload with an email address and a purpose, which defaults to register when
 * absent.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequestIn(val email: String, val purpose: String = "register")
