package ru.belvodex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Calendar
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.encodeToString

import ru.belvodex.app.data.Bid
import ru.belvodex.app.data.BidIn
import ru.belvodex.app.data.Car
import ru.belvodex.app.data.ChatMessage
import ru.belvodex.app.data.ChatMessageIn
import ru.belvodex.app.data.ChatThread
import ru.belvodex.app.data.EmailRequestIn
import ru.belvodex.app.data.EmailSent
import ru.belvodex.app.data.EmailVerifyIn
import ru.belvodex.app.data.HistoryEntry
import ru.belvodex.app.data.Me
import ru.belvodex.app.data.Net
import ru.belvodex.app.data.Order
import ru.belvodex.app.data.OrderFeedItem
import ru.belvodex.app.data.OrderIn
import ru.belvodex.app.data.Plan
import ru.belvodex.app.data.Quota
import ru.belvodex.app.data.RefreshIn
import ru.belvodex.app.data.SelectBidIn
import ru.belvodex.app.data.Subscription
import ru.belvodex.app.data.TokenPair
import ru.belvodex.app.ui.categoryTitle

/**
 * Stand-in for the app's server (BuildConfig.BASE_URL, every call of data/BelvodexApi.kt): an HTTP
 * server on a loopback port holding its state in memory. Sending mail is stood in for by [mail],
 * which prints the code; garages come from stubs/garages.json, since the app has no call that adds
 * a car. Errors answer with a plain-text message. Settings: belvodex.stub.tokenTtlSeconds (access
 * token lifetime, a day by default), belvodex.stub.garages (the garages file).
 */
class StubServer(
    private val garages: Map<String, List<Car>> = Net.json.decodeFromString(
        File(System.getProperty("belvodex.stub.garages") ?: "stubs/garages.json").readText()
    ),
    private val tokenTtlMs: Long = (System.getProperty("belvodex.stub.tokenTtlSeconds")?.toLong() ?: 86_400L) * 1000,
    private val clock: () -> Long = System::currentTimeMillis,
    private val mail: (email: String, code: String) -> Unit = { email, code -> println("[stub] код для $email: $code") },
) {
    private class User(val id: String, val email: String, val role: String, val name: String, val createdAt: Long) {
        val plan = "FREE" // PRO needs payment, which the stand-in does not take.
    }

    private class Refusal(val code: Int, message: String) : Exception(message)

    /** Internal so that tests can add a context on it that stands for a network drop. */
    internal val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val codes = mutableMapOf<String, String>()
    private val users = mutableMapOf<String, User>()
    private val access = mutableMapOf<String, Pair<String, Long>>() // token -> user id, expiry
    private val refresh = mutableMapOf<String, String>() // refresh token -> user id
    private val orders = linkedMapOf<String, Order>()
    private val history = mutableMapOf<String, MutableList<HistoryEntry>>()
    private val bids = linkedMapOf<String, Bid>()
    private val messages = mutableMapOf<String, MutableList<ChatMessage>>() // oldest first
    private val readUpTo = mutableMapOf<Pair<String, String>, Int>() // (order, user) -> messages read
    private var seq = 0

    val plans = listOf(
        Plan("FREE", "Бесплатный", 0, 0, 3, listOf("3 отклика в день")),
        Plan("PRO", "PRO", 990, 9900, 0, listOf("Отклики без лимита", "Значок PRO в откликах", "Заказы в ленте первыми")),
    )

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    fun start(): StubServer {
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    /** The mailbox: the last code sent to this address. */
    fun sentCode(email: String): String? = synchronized(this) { codes[email.trim().lowercase()] }

    private fun handle(ex: HttpExchange) {
        var code = 200
        var type = "application/json; charset=utf-8"
        val body = try {
            val path = ex.requestURI.path.trim('/').split('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val input = ex.requestBody.readBytes().decodeToString()
            synchronized(this) { route(ex.requestMethod, path, query, input, ex.requestHeaders.getFirst("Authorization")) }
        } catch (e: Exception) {
            code = (e as? Refusal)?.code ?: 400
            type = "text/plain; charset=utf-8"
            if (e is Refusal) e.message!! else "Неверный запрос"
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, input: String, auth: String?): String {
        // Order paths, and chat paths but chats/threads, carry the order's id as their second part.
        val id = path.getOrNull(1)
        val hasId = path[0] == "orders" && path.size > 1 || path[0] == "chats" && path.size > 2
        val key = method + " " + path.mapIndexed { i, p -> if (i == 1 && hasId) "*" else p }.joinToString("/")
        when (key) {
            "POST auth/email/request" -> return requestCode(Net.json.decodeFromString(input))
            "POST auth/email/verify" -> return verify(Net.json.decodeFromString(input))
            "POST auth/refresh" -> return refreshPair(Net.json.decodeFromString(input))
        }
        val me = caller(auth)
        return when (key) {
            "GET me" -> json(Me(me.id, me.role, me.name, me.email, emailVerified = true, plan = me.plan, createdAt = me.createdAt))
            "GET me/cars" -> json(garages[me.email].orEmpty())
            "GET plans" -> json(plans)
            "POST orders" -> createOrder(me, Net.json.decodeFromString(input))
            "GET customer/orders" -> json(orders.values.filter { it.customerId == me.id && query["status"].let { s -> s == null || s == it.status } }
                .sortedByDescending { it.createdAt }.map { view(it, me) })
            "GET orders/*" -> json(view(visibleOrder(id, me), me))
            "GET orders/*/history" -> json(history[visibleOrder(id, me).id].orEmpty())
            "POST orders/*/cancel" -> cancel(ownOrder(id, me), me, Net.json.decodeFromString<Map<String, String>>(input)["reason"])
            "GET orders/*/bids" -> json(bids.values.filter { it.orderId == ownOrder(id, me).id }
                .let { list -> if (query["sort"] == "price") list.sortedBy { it.priceTotal } else list.sortedByDescending { it.createdAt } })
            "POST orders/*/select-bid" -> selectBid(ownOrder(id, me), me, Net.json.decodeFromString(input))
            "POST orders/*/bids" -> createBid(visibleOrder(id, me), me, Net.json.decodeFromString(input))
            "GET contractor/orders/open" -> json(feed(mechanic(me), query))
            "GET me/bids" -> json(bids.values.filter { it.contractorId == mechanic(me).id && query["status"].let { s -> s == null || s == it.status } }
                .sortedByDescending { it.createdAt })
            "GET me/subscription" -> json(subscription(mechanic(me)))
            "GET chats/threads" -> json(threads(me))
            "GET chats/*/messages" -> json(chatMessages(chatOrder(id, me).id, query["cursor"]))
            "POST chats/*/messages" -> send(chatOrder(id, me), me, Net.json.decodeFromString(input))
            "POST chats/*/read" -> { val o = chatOrder(id, me); readUpTo[o.id to me.id] = messages[o.id].orEmpty().size; "{}" }
            else -> throw Refusal(404, "Нет такого запроса: $method /${path.joinToString("/")}")
        }
    }

    private inline fun <reified T> json(value: T) = Net.json.encodeToString(value)

    private fun nextId(prefix: String) = "$prefix-${++seq}"

    // ---------- Вход ----------
    private fun requestCode(body: EmailRequestIn): String {
        val email = body.email.trim().lowercase()
        if ('@' !in email) throw Refusal(400, "Неверный e-mail")
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[email] = code
        mail(email, code)
        return json(EmailSent())
    }

    private fun verify(body: EmailVerifyIn): String {
        val email = body.email.trim().lowercase()
        if (codes[email] == null || codes[email] != body.code.trim()) throw Refusal(400, "Неверный код")
        codes.remove(email)
        val user = users.values.firstOrNull { it.email == email } ?: run {
            if (body.role !in setOf("CUSTOMER", "CONTRACTOR")) throw Refusal(400, "Неизвестная роль")
            User(nextId("u"), email, body.role, body.name?.takeIf { it.isNotBlank() } ?: email.substringBefore('@'), clock())
                .also { users[it.id] = it }
        }
        return json(pair(user))
    }

    private fun refreshPair(body: RefreshIn): String {
        val userId = refresh.remove(body.refreshToken) ?: throw Refusal(401, "Сессия недействительна, войдите снова")
        return json(pair(users.getValue(userId)))
    }

    private fun pair(user: User): TokenPair {
        val token = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        access[token] = user.id to clock() + tokenTtlMs
        refresh[refreshToken] = user.id
        return TokenPair(token, refreshToken, user.id, user.role)
    }

    private fun caller(auth: String?): User {
        val (userId, expiresAt) = access[auth?.removePrefix("Bearer ")] ?: throw Refusal(401, "Нужен вход")
        if (expiresAt <= clock()) throw Refusal(401, "Сессия истекла")
        return users.getValue(userId)
    }

    private fun mechanic(me: User) = me.also { if (it.role != "CONTRACTOR") throw Refusal(403, "Только для механиков") }

    // ---------- Заказы ----------
    private fun findOrder(id: String?) = orders[id] ?: throw Refusal(404, "Заказ не найден")

    private fun ownOrder(id: String?, me: User) =
        findOrder(id).also { if (it.customerId != me.id) throw Refusal(403, "Это не ваш заказ") }

    private fun visibleOrder(id: String?, me: User) =
        findOrder(id).also { if (it.customerId != me.id && me.role != "CONTRACTOR") throw Refusal(403, "Это не ваш заказ") }

    private fun myBidId(o: Order, me: User) = bids.values.firstOrNull { it.orderId == o.id && it.contractorId == me.id }?.id

    private fun view(o: Order, me: User) = o.copy(bidCount = bids.values.count { it.orderId == o.id }, myBidId = myBidId(o, me))

    private fun logStatus(o: Order, from: String?, actor: User, reason: String? = null) {
        history.getOrPut(o.id) { mutableListOf() }.add(HistoryEntry(from, o.status, actor.name, reason, clock()))
    }

    private fun createOrder(me: User, body: OrderIn): String {
        if (me.role != "CUSTOMER") throw Refusal(403, "Только для заказчиков")
        val car = garages[me.email].orEmpty().firstOrNull { it.id == body.carId } ?: throw Refusal(400, "Этой машины нет в вашем гараже")
        if (body.description.isBlank()) throw Refusal(400, "Опишите проблему")
        val now = clock()
        val order = Order(
            id = nextId("o"), status = "OPEN", customerId = me.id, car = car, category = body.category,
            description = body.description, media = body.media, desiredDate = body.desiredDate, format = body.format,
            isNotDrivable = body.isNotDrivable, address = body.address, lat = body.lat, lon = body.lon,
            isUrgent = body.isUrgent, expiresAt = now + 7 * 86_400_000L, createdAt = now,
        )
        orders[order.id] = order
        logStatus(order, null, me)
        return json(view(order, me))
    }

    private fun cancel(o: Order, me: User, reason: String?): String {
        if (o.status != "OPEN") throw Refusal(409, "Отменить можно только открытый заказ")
        val cancelled = o.copy(status = "CANCELLED").also { orders[o.id] = it }
        logStatus(cancelled, o.status, me, reason)
        return json(view(cancelled, me))
    }

    private fun selectBid(o: Order, me: User, body: SelectBidIn): String {
        val bid = bids[body.bidId]?.takeIf { it.orderId == o.id } ?: throw Refusal(404, "Отклик не найден")
        if (o.status != "OPEN" || bid.status != "ACTIVE") throw Refusal(409, "Исполнитель уже выбран")
        bids.values.filter { it.orderId == o.id }.forEach {
            bids[it.id] = it.copy(status = if (it.id == bid.id) "SELECTED" else "REJECTED")
        }
        val assigned = o.copy(status = "ASSIGNED", chosenContractorId = bid.contractorId).also { orders[o.id] = it }
        logStatus(assigned, o.status, me)
        return json(view(assigned, me))
    }

    // ---------- Исполнитель ----------
    private fun feed(me: User, query: Map<String, String>) = orders.values
        .filter { o -> o.status == "OPEN" && query["category"].let { it == null || it == o.category } &&
            query["format"].let { it == null || it == o.format } && query["urgent"].let { it == null || it.toBoolean() == o.isUrgent } }
        .sortedByDescending { it.createdAt }
        .map { o ->
            OrderFeedItem(
                id = o.id, car = o.car, category = o.category, description = o.description, media = o.media,
                desiredDate = o.desiredDate, format = o.format, isNotDrivable = o.isNotDrivable, address = o.address,
                isUrgent = o.isUrgent, myBidId = myBidId(o, me), createdAt = o.createdAt,
            )
        }

    private fun dayStart(): Long = Calendar.getInstance().apply {
        timeInMillis = clock(); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun subscription(me: User): Subscription {
        val start = dayStart()
        val used = bids.values.count { it.contractorId == me.id && it.createdAt >= start }
        val perDay = plans.first { it.code == me.plan }.bidsPerDay
        return Subscription(me.plan, "ACTIVE", quota = Quota(perDay, used, start + 86_400_000L))
    }

    private fun createBid(o: Order, me: User, body: BidIn): String {
        mechanic(me)
        if (o.status != "OPEN") throw Refusal(409, "Заказ больше не принимает отклики")
        if (bids.values.any { it.orderId == o.id && it.contractorId == me.id }) throw Refusal(409, "Вы уже откликнулись на этот заказ")
        val quota = subscription(me).quota!!
        if (quota.bidsPerDay > 0 && quota.usedToday >= quota.bidsPerDay) {
            throw Refusal(403, "Лимит откликов на сегодня исчерпан (${quota.bidsPerDay}). Подключите PRO или дождитесь завтра.")
        }
        val bid = Bid(
            id = nextId("b"), orderId = o.id, status = "ACTIVE", priceWork = body.priceWork, priceParts = body.priceParts,
            pickupPrice = body.pickupPrice, priceTotal = body.priceWork + body.priceParts + body.pickupPrice,
            partsBy = body.partsBy, partsType = body.partsType, daysUntilReady = body.daysUntilReady,
            warrantyDays = body.warrantyDays, message = body.message, contractorId = me.id, contractorName = me.name,
            contractorIsPro = me.plan == "PRO", createdAt = clock(),
        )
        bids[bid.id] = bid
        return json(bid)
    }

    // ---------- Чат ----------
    private fun chatOrder(id: String?, me: User) = findOrder(id).also {
        if (it.chosenContractorId == null || (me.id != it.customerId && me.id != it.chosenContractorId)) throw Refusal(403, "Чат недоступен")
    }

    private fun threads(me: User) = orders.values
        .filter { it.chosenContractorId != null && (me.id == it.customerId || me.id == it.chosenContractorId) }
        .map { o ->
            val list = messages[o.id].orEmpty()
            val other = users.getValue(if (me.id == o.customerId) o.chosenContractorId!! else o.customerId)
            ChatThread(
                o.id, "${categoryTitle(o.category)} · ${o.car.make} ${o.car.model}", other.name,
                list.lastOrNull()?.text, list.lastOrNull()?.createdAt,
                list.drop(readUpTo[o.id to me.id] ?: 0).count { it.senderId != me.id },
            )
        }
        .sortedByDescending { it.lastMessageAt ?: 0 }

    /** Newest first; a cursor (a message's id) gives the ones older than it. */
    private fun chatMessages(orderId: String, cursor: String?): List<ChatMessage> {
        val newestFirst = messages[orderId].orEmpty().reversed()
        return if (cursor == null) newestFirst else newestFirst.dropWhile { it.id != cursor }.drop(1)
    }

    private fun send(o: Order, me: User, body: ChatMessageIn): String {
        if (body.text.isNullOrBlank() && body.imageUrl == null) throw Refusal(400, "Пустое сообщение")
        val message = ChatMessage(nextId("m"), o.id, me.id, me.name, body.text?.trim(), body.imageUrl, clock())
        messages.getOrPut(o.id) { mutableListOf() }.add(message)
        return json(message)
    }
}

/** Starts the stand-in alone and prints its address and the codes it sends. */
fun main() {
    val stub = StubServer().start()
    println("[stub] BelvoDex server stand-in on ${stub.url} (port ${stub.url.substringAfterLast(':').trim('/')})")
    Thread.currentThread().join()
}
