/*
 * Submits a bid from the form: it sets busy, clears the previous error, sends the request through
 * apiCall, then flags sent or stores the failure message.
 */
package ru.belvodex.app.ui.contractor

import androidx.compose.runtime.MutableState

import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.apiCall

internal suspend fun submitBid(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    container: AppContainer,
    orderId: String,
    priceWork: MutableState<String>,
    priceParts: MutableState<String>,
    pickupPrice: MutableState<String>,
    days: MutableState<String>,
    message: MutableState<String>,
    sent: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    try {
        apiCall {
            createBidRequest(container, orderId, priceWork, priceParts, pickupPrice, days, message)
        }
        // Reached only if the request did not throw.
        sent.value = true
    } catch (e: Exception) {
        // Also catches toInt parse failures from createBidRequest; Exception.message can be null.
        error.value = e.message
    } finally {
        // Runs after success and failure alike, so busy is reset either way.
        busy.value = false
    }
}
