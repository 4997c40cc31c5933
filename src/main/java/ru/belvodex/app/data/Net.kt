/*
 * One shared Json configuration that tolerates unknown keys and falls back to defaults.
 */
package ru.belvodex.app.data

import kotlinx.serialization.json.Json

object Net {
    val json = Json {
        ignoreUnknownKeys = true
        // A null sent for a non-null field with a default, such as Me.plan, decodes to that
        // default.
        coerceInputValues = true
    }
}
