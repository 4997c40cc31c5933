/*
 * Declares the Retrofit calls the app makes to its backend: email-code sign-in and token refresh,
 * customer orders and bid selection, car listing, the contractor feed and bidding, per-order chat,
 * and profile and subscription reads. Every method is a suspend function, so it must be called
 * from a coroutine and yields the decoded response body. Sign-in runs in order: requestCode, then
 * verifyCode, which returns the TokenPair; refresh also returns a TokenPair.
 */
package ru.belvodex.app.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface BelvodexApi {
    // ---------- Auth (email-код) ----------
    @POST("auth/email/request")
    suspend fun requestCode(@Body body: EmailRequestIn): EmailSent

    /**
     * Second sign-in step after requestCode.
     */
    @POST("auth/email/verify")
    suspend fun verifyCode(@Body body: EmailVerifyIn): TokenPair

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshIn): TokenPair

    // ---------- Заказчик ----------
    @POST("orders")
    suspend fun createOrder(@Body body: OrderIn): Order

    /**
     * A null status leaves the query parameter out, so the request has no status filter.
     */
    @GET("customer/orders")
    suspend fun myOrders(@Query("status") status: String? = null): List<Order>

    @GET("orders/{orderId}")
    suspend fun order(@Path("orderId") orderId: String): Order

    @POST("orders/{orderId}/cancel")
    suspend fun cancelOrder(
        @Path("orderId") orderId: String,
        @Body body: Map<String, String>,
    ): Order

    /**
     * The sort parameter is always sent, as price unless the caller passes another value.
     */
    @GET("orders/{orderId}/bids")
    suspend fun bids(
        @Path("orderId") orderId: String,
        @Query("sort") sort: String = "price",
    ): List<Bid>

    @POST("orders/{orderId}/select-bid")
    suspend fun selectBid(
        @Path("orderId") orderId: String,
        @Body body: SelectBidIn,
    ): Order

    // ---------- Автомобили ----------
    @GET("me/cars")
    suspend fun myCars(): List<Car>

    // ---------- Исполнитель ----------
    @GET("me/bids")
    suspend fun myBids(@Query("status") status: String? = null): List<Bid>

    /**
     * Each null filter is left out of the query; urgent is only sent when given.
     */
    @GET("contractor/orders/open")
    suspend fun feed(
        @Query("category") category: String? = null,
        @Query("format") format: String? = null,
        @Query("urgent") urgent: Boolean? = null,
    ): List<OrderFeedItem>

    @POST("orders/{orderId}/bids")
    suspend fun createBid(
        @Path("orderId") orderId: String,
        @Body body: BidIn,
    ): Bid

    // ---------- Чат ----------
    @GET("chats/threads")
    suspend fun threads(): List<ChatThread>

    /**
     * Chat threads are keyed by the same orderId as the order endpoints; a null cursor leaves the
     * parameter out.
     */
    @GET("chats/{orderId}/messages")
    suspend fun messages(
        @Path("orderId") orderId: String,
        @Query("cursor") cursor: String? = null,
    ): List<ChatMessage>

    @POST("chats/{orderId}/messages")
    suspend fun sendMessage(
        @Path("orderId") orderId: String,
        @Body body: ChatMessageIn,
    ): ChatMessage

    /**
     * Has no return value, so any response body is not decoded.
     */
    @POST("chats/{orderId}/read")
    suspend fun markRead(@Path("orderId") orderId: String)

    // ---------- Профиль / подписка ----------
    @GET("me")
    suspend fun me(): Me

    @GET("me/subscription")
    suspend fun subscription(): Subscription

    @GET("plans")
    suspend fun plans(): List<Plan>

    @GET("orders/{orderId}/history")
    suspend fun orderHistory(@Path("orderId") orderId: String): List<HistoryEntry>
}
