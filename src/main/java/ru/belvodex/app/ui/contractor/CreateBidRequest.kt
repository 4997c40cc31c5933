/*
 * Builds a bid from the form's text fields and sends it for one order through
 * container.api.createBid, returning the created Bid.
 */
package ru.belvodex.app.ui.contractor

import androidx.compose.runtime.MutableState

import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.Bid
import ru.belvodex.app.data.BidIn

/**
 * priceWork and days must parse with toInt or it throws; blank or non-numeric parts and pickup
 * prices become 0, e.g. "" gives 0.
 */
internal suspend fun createBidRequest(
    container: AppContainer,
    orderId: String,
    priceWork: MutableState<String>,
    priceParts: MutableState<String>,
    pickupPrice: MutableState<String>,
    days: MutableState<String>,
    message: MutableState<String>,
): Bid = container.api.createBid(orderId, BidIn(
    priceWork = priceWork.value.toInt(), priceParts = priceParts.value.toIntOrNull() ?: 0,
    pickupPrice = pickupPrice.value.toIntOrNull() ?: 0, daysUntilReady = days.value.toInt(),
    message = message.value.trim(),
))
