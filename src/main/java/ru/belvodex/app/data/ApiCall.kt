package ru.belvodex.app.data

import java.io.IOException
import retrofit2.HttpException

/**
 * Runs one server call; a failure comes out as an exception whose message a person can read: the
 * server's error text, else the HTTP status, and a no-connection message for I/O failures.
 */
suspend fun <T> apiCall(block: suspend () -> T): T = try {
    block()
} catch (e: HttpException) {
    val text = runCatching { e.response()?.errorBody()?.string() }.getOrNull()?.trim()
    throw Exception(if (text.isNullOrEmpty()) "Ошибка сервера: HTTP ${e.code()}" else text, e)
} catch (e: IOException) {
    throw Exception("Нет связи с сервером", e)
} catch (e: NumberFormatException) {
    throw Exception("Введите число", e)
}
