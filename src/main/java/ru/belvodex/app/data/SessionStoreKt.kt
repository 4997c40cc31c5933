@file:JvmName("SessionStoreKt")

package ru.belvodex.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore for the file "session", shared by every SessionStore.
 */
internal val Context.sessionStore by preferencesDataStore(name = "session")
