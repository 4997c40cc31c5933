/*
 * Serializable reply holding one ok flag, which decodes as true when missing.
 */
package ru.belvodex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailSent(val ok: Boolean = true)
