package ru.belvodex.app

import android.content.Context
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

import ru.belvodex.app.data.BelvodexApi
import ru.belvodex.app.data.Net
import ru.belvodex.app.data.Order
import ru.belvodex.app.data.RefreshIn
import ru.belvodex.app.data.SessionStore

/** Сессия и API: одни на экран приложения. */
class AppContainer(context: Context) {
    val session = SessionStore(context)

    // The system property "belvodex.baseUrl" points the app at another server, e.g. on this machine.
    private val baseUrl = System.getProperty("belvodex.baseUrl") ?: BuildConfig.BASE_URL

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = session.token()
            val request = chain.request()
            chain.proceed(if (token == null) request else request.withToken(token))
        }
        .authenticator { _, response -> refreshed(response) }
        .build()

    val api: BelvodexApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(Net.json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(BelvodexApi::class.java)

    suspend fun loadOrder(order: Order): Order = api.order(order.id)

    /**
     * On a 401 the refresh token is swapped for a new pair and the call is retried once; a refused
     * refresh ends the session.
     */
    private fun refreshed(response: Response): Request? {
        val failed = response.request
        // The refresh call's own 401 is answered before the lock, which its caller holds.
        if (response.priorResponse != null || failed.url.encodedPath.endsWith("auth/refresh")) return null
        synchronized(this) {
            val refresh = session.refreshToken() ?: return null
            // Another call may have refreshed meanwhile; then its new token is enough.
            if (failed.header("Authorization") == "Bearer ${session.token()}") {
                val pair = try {
                    runBlocking { api.refresh(RefreshIn(refresh)) }
                } catch (e: HttpException) {
                    runBlocking { session.clear() }
                    return null
                }
                runBlocking { session.save(pair) }
            }
            return failed.withToken(session.token() ?: return null)
        }
    }

    private fun Request.withToken(token: String) = newBuilder().header("Authorization", "Bearer $token").build()
}
