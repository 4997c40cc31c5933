/*
 * Serializable payload pairing an email with a code; role defaults to CUSTOMER and name may be
 * null.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyIn(
    val email: String, val code: String,
    val role: String = "CUSTOMER", val name: String? = null
)
