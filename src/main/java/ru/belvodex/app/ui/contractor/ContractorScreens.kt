/*
 * Contractor screens that each load from the server in a LaunchedEffect keyed on a reload counter,
 * which ErrorBox's retry increments to run the load again. Each screen holds its data as null
 * while loading and an error string after a failure. It then shows error, loading, empty or
 * content, checked in that order. The order screen adds today's bid quota and a bid form. The
 * form's fields live in MutableState holders shared with BidField and submitBid. The sent state is
 * a key of the load effect too: when it changes, the order and quota load again, and while it is
 * true a note replaces the form.
 */
package ru.belvodex.app.ui.contractor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.Bid
import ru.belvodex.app.data.Order
import ru.belvodex.app.data.OrderFeedItem
import ru.belvodex.app.data.Quota
import ru.belvodex.app.data.apiCall
import ru.belvodex.app.ui.Chip
import ru.belvodex.app.ui.EmptyBox
import ru.belvodex.app.ui.ErrorBox
import ru.belvodex.app.ui.LoadingBox
import ru.belvodex.app.ui.NoteCard
import ru.belvodex.app.ui.PrimaryButton
import ru.belvodex.app.ui.Routes
import ru.belvodex.app.ui.StatusChip
import ru.belvodex.app.ui.TitleRow
import ru.belvodex.app.ui.categoryTitle
import ru.belvodex.app.ui.dateTime
import ru.belvodex.app.ui.formatTitle
import ru.belvodex.app.ui.rub
import ru.belvodex.app.ui.theme.accent
import ru.belvodex.app.ui.theme.ink2
import ru.belvodex.app.ui.theme.surfaceCard
import ru.belvodex.app.ui.theme.warn
import ru.belvodex.app.ui.theme.warnSoft

// Лента открытых заказов для механика.
@Composable
fun FeedScreen(container: AppContainer, nav: NavHostController) {
    // null means not loaded yet. An empty list is a successful load with no orders, and the two
    // show different boxes.
    var feed by remember { mutableStateOf<List<OrderFeedItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Its value means nothing. Incrementing it only changes the effect's key, which cancels and
    // restarts the load.
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        // Cleared first, so during a retry the loading box, or a list already held, shows instead
        // of the last error.
        error = null
        runCatching { apiCall { loadOrderFeed(container) } }
            .onSuccess { feed = it }
            .onFailure { error = it.message ?: "Ошибка загрузки" }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        TitleRow("Лента заказов")
        val items = feed
        when {
            // Checked first, so a failed load hides any list still held in feed.
            error != null -> ErrorBox(error!!) { reload++ }
            items == null -> LoadingBox()
            items.isEmpty() -> EmptyBox("Открытых заказов пока нет — новые появятся здесь.")
            else -> {
                // The lambda given here casts an element to OrderFeedItem and takes its id.
                // LazyColumn requires each key to be unique among its items, so an id must not
                // repeat within one feed.
                val keyOf = FeedItemsKeyWrapper({ (it as OrderFeedItem).id }, items)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Items are addressed by index, so the click action and the card content read
                    // items[i], the same element the key was built from.
                    items(
                        items.size,
                        key = { keyOf(it)!! },
                        contentType = FeedItemsContentTypeWrapper(FeedItemsContentTypeDefault, items),
                    ) { i ->
                        Card(
                            Modifier.fillMaxWidth().clickable(onClick = OpenOrderAction(nav, items[i])),
                            colors = CardDefaults.cardColors(containerColor = surfaceCard),
                        ) { FeedCardContent(items[i])() }
                    }
                    // Leaves 12 dp below the last card when the list is scrolled to its end.
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }
}

// Заказ глазами механика: детали, квота на сегодня и форма отклика.
@Composable
fun ContractorOrderScreen(container: AppContainer, nav: NavHostController, orderId: String) {
    val scope = rememberCoroutineScope()
    var order by remember { mutableStateOf<Order?>(null) }
    var quota by remember { mutableStateOf<Quota?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    // The form fields are MutableState objects rather than delegated vars, so the same holders can
    // be handed to BidField and submitBid, which read and write them.
    val priceWork = remember { mutableStateOf("") }
    val priceParts = remember { mutableStateOf("") }
    val pickupPrice = remember { mutableStateOf("") }
    val days = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateOf(false) }

    // A sent bid reloads both, so the order shows the bid and the quota counts it.
    LaunchedEffect(reload, sent.value) {
        loadError = null
        // A failed order load sets loadError. The quota call still runs afterwards, and only its
        // success is handled; a failure leaves quota as it was.
        runCatching { apiCall { container.api.order(orderId) } }
            .onSuccess { order = it }
            .onFailure { loadError = it.message ?: "Ошибка загрузки" }
        runCatching { apiCall { loadSubscription(container) } }.onSuccess { quota = it.quota }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        val o = order
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            // Until the order loads, the header reads a plain title. Afterwards it joins the
            // category title with the car's make and model.
            Text(
                o?.let { categoryTitle(it.category) + " · " + it.car.make + " " + it.car.model } ?: "Заказ",
                modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp,
            )
            if (o != null) StatusChip(o.status)
        }
        when {
            // A load error takes the whole body, even if order still holds an earlier result.
            loadError != null -> ErrorBox(loadError!!) { reload++ }
            o == null -> LoadingBox()
            else -> {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceCard)) {
                    Column(Modifier.padding(14.dp)) {
                        Text(o.description, fontSize = 13.5.sp)
                        Text("${o.address} · ${o.car.year} г. · ${dateTime(o.createdAt)}", fontSize = 12.5.sp, color = ink2, modifier = Modifier.padding(top = 4.dp))
                        Row(Modifier.padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            Chip(formatTitle(o.format), MaterialTheme.colorScheme.surfaceVariant, ink2)
                            if (o.isNotDrivable) Chip("Не на ходу", warnSoft, warn)
                            if (o.isUrgent) Chip("Срочно", warnSoft, warn)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // While quota is null, after a failed or pending load, nothing shows here.
                quota?.let { q ->
                    if (q.bidsPerDay > 0) Text("Отклики сегодня: ${q.usedToday} из ${q.bidsPerDay}", color = ink2, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                }
                when {
                    // Without the non-null check, an order with nobody chosen would match a
                    // session whose userId is null, since null == null is true. This case comes
                    // first, so the chosen contractor gets the chat button even after sending a
                    // bid.
                    o.chosenContractorId != null && o.chosenContractorId == container.session.userId -> {
                        NoteCard("Заказчик выбрал вас — договоритесь о деталях в чате.")
                        Spacer(Modifier.height(10.dp))
                        PrimaryButton("Открыть чат с заказчиком") { nav.navigate(Routes.chat(o.id)) }
                    }
                    // Checked before myBidId, so right after a send this note shows, even if the
                    // reloaded order already carries a bid id.
                    sent.value -> NoteCard("Отклик отправлен. Заказчик увидит его среди предложений.")
                    o.myBidId != null -> NoteCard("Вы уже откликнулись на этот заказ.")
                    else -> {
                        Text("Ваш отклик", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        BidField(priceWork, "Работа, ₽")
                        BidField(priceParts, "Запчасти, ₽")
                        BidField(pickupPrice, "Забор машины, ₽")
                        BidField(days, "Срок, дней")
                        BidField(message, "Сообщение заказчику")
                        Spacer(Modifier.height(10.dp))
                        // Submit errors show here, above the button. loadError is separate and
                        // replaces the whole body instead.
                        error.value?.let {
                            Text(it, color = warn, fontSize = 13.5.sp)
                            Spacer(Modifier.height(8.dp))
                        }
                        PrimaryButton("Отправить отклик", loading = busy.value) {
                            scope.launch {
                                // The states go in as holders, so submitBid can set busy, error
                                // and sent and read the typed values. o.id is the id of the order
                                // that has loaded.
                                submitBid(busy, error, container, o.id, priceWork, priceParts, pickupPrice, days, message, sent)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Binds one text field to a holder owned by ContractorOrderScreen; each keystroke writes the new
 * text straight back into that holder.
 */
@Composable
private fun BidField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it },
        label = { Text(label) }, singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    )
}

// Мои отклики со статусом.
@Composable
fun MyBidsScreen(container: AppContainer, nav: NavHostController) {
    // Follows the feed's scheme: null while loading, an empty list for no bids, and error first.
    var bids by remember { mutableStateOf<List<Bid>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        error = null
        runCatching { apiCall { container.api.myBids() } }
            .onSuccess { bids = it }
            .onFailure { error = it.message ?: "Ошибка загрузки" }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        TitleRow("Мои отклики")
        val list = bids
        when {
            error != null -> ErrorBox(error!!) { reload++ }
            list == null -> LoadingBox()
            list.isEmpty() -> EmptyBox("Откликов пока нет. Выберите заказ в ленте и предложите цену.")
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tapping a card opens the route that Routes.cOrder builds from the bid's order
                // id. No key is given, so items are tracked by position.
                items(list) { b ->
                    Card(
                        Modifier.fillMaxWidth().clickable { nav.navigate(Routes.cOrder(b.orderId)) },
                        colors = CardDefaults.cardColors(containerColor = surfaceCard),
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Row(
                                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The headline is the bid's total. The smaller line below breaks
                                // out the work price, the days until ready and when the bid was
                                // made.
                                Text(rub(b.priceTotal), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, color = accent)
                                StatusChip(b.status)
                            }
                            Text(
                                "работа ${rub(b.priceWork)} · срок ${b.daysUntilReady} дн · ${dateTime(b.createdAt)}",
                                fontSize = 12.5.sp, color = ink2, modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }
                item { Spacer(Modifier.height(12.dp)) }
            }
        }
    }
}
