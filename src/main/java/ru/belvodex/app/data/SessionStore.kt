/*
 * Keeps the login session (tokens, role, user id and name) in a preferences DataStore and mirrors
 * each value in volatile fields so the getters answer synchronously. load copies the stored values
 * into those fields; until it runs, every getter returns null. save, setProfile and clear change
 * the fields first and then write the same change to disk.
 */
package ru.belvodex.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one DataStore per process for the file named session, so every SessionStore
 * instance shares it.
 */
internal val Context.sessionStore by preferencesDataStore(name = "session")

/**
 * Токены, ПДн и роль — в DataStore;
 * синхронные геттеры читают кеш ([load] — после старта).
 */
class SessionStore(private val context: Context) {
    private val kToken = stringPreferencesKey("token")
    private val kRefresh = stringPreferencesKey("refresh")
    private val kRole = stringPreferencesKey("role")
    private val kUserId = stringPreferencesKey("userId")
    private val kName = stringPreferencesKey("name")

    @Volatile private var cachedToken: String? = null
    @Volatile private var cachedRefresh: String? = null
    @Volatile var role: String? = null; private set
    @Volatile var userId: String? = null; private set
    @Volatile var name: String? = null; private set

    /** Прочитать сохранённую сессию. */
    suspend fun load() {
        // first() takes one snapshot, so later changes on disk are not picked up.
        val p = context.sessionStore.data.first()
        cachedToken = p[kToken]
        cachedRefresh = p[kRefresh]
        role = p[kRole]; userId = p[kUserId]; name = p[kName]
    }

    fun token(): String? = cachedToken
    fun refreshToken(): String? = cachedRefresh

    val isLoggedIn: Boolean get() = cachedToken != null

    suspend fun save(pair: TokenPair, name: String? = null) {
        cachedToken = pair.token; cachedRefresh = pair.refreshToken
        role = pair.role; userId = pair.userId
        // A null name keeps the name already held instead of erasing it.
        if (name != null) this.name = name
        context.sessionStore.edit { p ->
            p[kToken] = pair.token
            p[kRefresh] = pair.refreshToken
            p[kRole] = pair.role
            p[kUserId] = pair.userId
            if (name != null) p[kName] = name
        }
    }

    /** Обновить роль и имя из профиля. */
    suspend fun setProfile(me: Me) {
        role = me.role; name = me.name
        context.sessionStore.edit { p ->
            p[kRole] = me.role; p[kName] = me.name
        }
    }

    suspend fun clear() {
        cachedToken = null; cachedRefresh = null; role = null; userId = null; name = null
        // Removes every key in the session file, not only these five.
        context.sessionStore.edit { it.clear() }
    }
}
