/*
 * Shows one customer order and the bids it received, and lets the customer cancel an open order or
 * pick a contractor. Each screen keeps its own Compose state, and a LaunchedEffect keyed on an
 * integer reload counter fetches the data. Bumping that counter, from a retry button or after a
 * cancel, runs the fetch again and recomposes with the new state. Network access goes through
 * small private suspend helpers over container.api, each called inside apiCall and runCatching or
 * try/catch, so failures become error text or are dropped. Picking a bid goes through a
 * confirmation dialog, and a successful pick navigates to the order's chat.
 */
package ru.belvodex.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.Bid
import ru.belvodex.app.data.HistoryEntry
import ru.belvodex.app.data.Order
import ru.belvodex.app.data.SelectBidIn
import ru.belvodex.app.data.apiCall
import ru.belvodex.app.ui.Chip
import ru.belvodex.app.ui.ErrorBox
import ru.belvodex.app.ui.LoadingBox
import ru.belvodex.app.ui.EmptyBox
import ru.belvodex.app.ui.NoteCard
import ru.belvodex.app.ui.PrimaryButton
import ru.belvodex.app.ui.StatusChip
import ru.belvodex.app.ui.Routes
import ru.belvodex.app.ui.categoryTitle
import ru.belvodex.app.ui.dateTime
import ru.belvodex.app.ui.formatTitle
import ru.belvodex.app.ui.rub
import ru.belvodex.app.ui.statusTitle
import ru.belvodex.app.ui.theme.ink2
import ru.belvodex.app.ui.theme.pro
import ru.belvodex.app.ui.theme.proSoft
import ru.belvodex.app.ui.theme.surfaceCard
import ru.belvodex.app.ui.theme.warn
import ru.belvodex.app.ui.theme.warnSoft

private suspend fun reloadOrder(
    busy: MutableState<Boolean>,
    container: AppContainer,
    order: Order,
    reload: MutableState<Int>
) {
    busy.value = true

    val result = runCatching { apiCall { container.loadOrder(order) } }
    if (result.isSuccess) {
        reload.value++
    }

    busy.value = false
}

private suspend fun fetchOrder(container: AppContainer, orderId: String) = container.api.order(orderId)

private suspend fun fetchHistory(container: AppContainer, orderId: String) = container.api.orderHistory(orderId)

/**
 * Passes a fixed reason string under the key "reason" together with the order id.
 */
private suspend fun cancelOrder(container: AppContainer, order: Order) =
    container.api.cancelOrder(order.id, mapOf("reason" to "Отменён заказчиком"))

private suspend fun fetchBids(container: AppContainer, orderId: String) = container.api.bids(orderId)

/**
 * Only the bid id travels inside SelectBidIn, while the order id comes from the screen argument
 * rather than from the bid.
 */
private suspend fun acceptBid(container: AppContainer, orderId: String, bid: Bid) =
    container.api.selectBid(orderId, SelectBidIn(bid.id))

/**
 * Loads the order and its status history, then renders a header, an optional history card, a
 * description card and actions that depend on the order status. The order is null until the first
 * successful load, which is what switches the body from LoadingBox to content.
 */
@Composable
fun OrderDetailScreen(container: AppContainer, nav: NavHostController, orderId: String) {
    val scope = rememberCoroutineScope()
    var order by remember { mutableStateOf<Order?>(null) }
    var history by remember { mutableStateOf<List<HistoryEntry>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }

    // Runs on first composition and again each time reload changes. Clearing error first lets the
    // previous content, or LoadingBox if nothing loaded yet, show during a retry.
    LaunchedEffect(reload) {
        error = null
        try {
            // If this fails, order keeps its last value, but the error branch below takes
            // precedence over it.
            order = apiCall { fetchOrder(container, orderId) }
        } catch (e: Throwable) {
            error = e.message ?: "Ошибка загрузки"
        }
        // a failed history request leaves the current history unchanged
        runCatching { apiCall { fetchHistory(container, orderId) } }
            .onSuccess { history = it }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // The local copy is needed because a delegated state property cannot be smart-cast, and o
        // is used as non-null in the else branch.
        val o = order
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ nav.popBackStack() }) { Icon(Icons.Outlined.ArrowBack, null) }
            // For example, with category title "Brakes" and a car "Lada Vesta" this reads "Brakes
            // · Lada Vesta". Until the order loads, the plain placeholder title is shown.
            Text(
                o?.let { categoryTitle(it.category) + " · " + it.car.make + " " + it.car.model } ?: "Заказ",
                modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp,
            )
            if (o != null) StatusChip(o.status)
        }
        when {
            // An error replaces the whole body even when an older order is still held, and the
            // retry bumps reload to refetch.
            error != null -> ErrorBox(error!!) { reload++ }
            o == null -> LoadingBox()
            else -> {
                if (history.isNotEmpty()) {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceCard)) {
                        Column(Modifier.padding(14.dp)) {
                            Text("История", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            // Each line is status title, actor name and formatted timestamp. A
                            // reason is appended in parentheses only when it is non-null.
                            history.forEach { h ->
                                Text(
                                    "• ${statusTitle(h.toStatus)} — ${h.actorName}, ${dateTime(h.createdAt)}" +
                                        (h.reason?.let { " ($it)" } ?: ""),
                                    fontSize = 12.5.sp, color = ink2, modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceCard)) {
                    Column(Modifier.padding(14.dp)) {
                        Text("Описание", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text(o.description, fontSize = 13.5.sp, color = ink2, modifier = Modifier.padding(top = 4.dp))
                        Row(Modifier.padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                            Chip(formatTitle(o.format), MaterialTheme.colorScheme.surfaceVariant, ink2)
                            if (o.isNotDrivable) Chip("Не на ходу", warnSoft, warn)
                            if (o.isUrgent) Chip("Срочно", warnSoft, warn)
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // Status is matched as a raw string, and any status not listed here gets no action
                // button.
                when (o.status) {
                    "OPEN" -> {
                        // A null bid count is shown as 0.
                        PrimaryButton("Отклики · ${o.bidCount ?: 0}") { nav.navigate(Routes.bids(o.id)) }
                        Spacer(Modifier.height(8.dp))
                        TextButton({
                            scope.launch {
                                busy = true
                                // A cancel failure is swallowed, and reload is bumped either way,
                                // so the screen always refetches and shows whatever status the
                                // server reports.
                                runCatching { apiCall { cancelOrder(container, o) } }
                                busy = false
                                reload++
                            }
                        }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Отменить заявку") }
                    }
                    "IN_PROGRESS", "ASSIGNED", "REVIEWED", "COMPLETED" -> {
                        PrimaryButton("Открыть чат с исполнителем") { nav.navigate(Routes.chat(o.id)) }
                    }
                }
            }
        }
    }
}

/**
 * Lists all bids for the order and lets the customer select one through a confirmation dialog.
 * Here bids stays null until loaded, which is distinct from an empty list.
 */
@Composable
fun BidsScreen(container: AppContainer, nav: NavHostController, orderId: String) {
    val scope = rememberCoroutineScope()
    var bids by remember { mutableStateOf<List<Bid>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    var confirmBid by remember { mutableStateOf<Bid?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Same reload-counter pattern as the detail screen: it runs on entry and on every retry,
    // clearing the previous error first.
    LaunchedEffect(reload) {
        error = null
        try {
            bids = apiCall { fetchBids(container, orderId) }
        } catch (e: Throwable) {
            error = e.message ?: "Ошибка загрузки"
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ nav.popBackStack() }) { Icon(Icons.Outlined.ArrowBack, null) }
            Text("Отклики", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        NoteCard("Тендерный режим: механики не видят предложения друг друга — цены честные.")
        Spacer(Modifier.height(10.dp))
        // The branch order matters: error first, then null (still loading), then empty, and only
        // then the bid list. That is what makes the non-null assertions below hold.
        when {
            error != null -> ErrorBox(error!!) { reload++ }
            bids == null -> LoadingBox()
            bids!!.isEmpty() -> EmptyBox("Откликов пока нет. Механики в радиусе уже получили уведомление.")
            else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                bids!!.forEach { b ->
                    BidCard(b, busy) { confirmBid = b }
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }

    // The dialog is declared outside the Column and is driven entirely by confirmBid, so clearing
    // it hides the dialog.
    confirmBid?.let { b ->
        AlertDialog(
            onDismissRequest = { if (!busy) confirmBid = null },
            title = { Text("Выбрать этого механика?") },
            text = { Text("${b.contractorName} увидит точный адрес и телефон, откроется чат. Остальные отклики будут отклонены — исполнители узнают об этом.") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        busy = true
                        // On success the dialog closes and navigation goes to the chat for this
                        // order. On failure the dialog closes and the exception message becomes
                        // error, which swaps the list for ErrorBox. If the message is null, error
                        // stays null and the list remains.
                        runCatching { apiCall { acceptBid(container, orderId, b) } }
                            .onSuccess {
                                confirmBid = null
                                nav.navigate(Routes.chat(orderId))
                            }
                            .onFailure {
                                confirmBid = null
                                error = it.message
                            }
                        // Reached after either branch, and it re-enables the cancel button and the
                        // cards' select buttons.
                        busy = false
                    }
                }) { Text(if (busy) "Выбираем…" else "Да, выбрать") }
            },
            dismissButton = { TextButton({ confirmBid = null }, enabled = !busy) { Text("Отмена") } },
        )
    }
}

/**
 * Renders one bid: contractor line with an optional PRO chip, rating and warranty, ready-time
 * chip, prices, status, an optional quoted message, and a select button for active bids.
 */
@Composable
private fun BidCard(b: Bid, busy: Boolean, onSelect: () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceCard)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(b.contractorName, fontWeight = FontWeight.Bold, fontSize = 15.5.sp)
                        if (b.contractorIsPro) { Spacer(Modifier.padding(horizontal = 3.dp)); Chip("PRO", proSoft, pro) }
                    }
                    // A null rating shows a dash. Otherwise it uses one decimal, so 4.0 becomes
                    // "4.0", and because String.format uses the default locale the separator may
                    // be a comma.
                    Text(
                        "★ ${b.contractorRating?.let { String.format("%.1f", it) } ?: "—"} · гарантия ${b.warrantyDays} дн",
                        fontSize = 12.5.sp, color = ink2,
                    )
                }
                Chip(formatDays(b.daysUntilReady), MaterialTheme.colorScheme.surfaceVariant, ink2)
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text(rub(b.priceWork), fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
                    // With priceParts 1500 and pickupPrice 0, only the parts entry is added. With
                    // both at 0, only the free-pickup text is added. With both positive, the two
                    // entries are joined with " · ".
                    val parts = buildList {
                        if (b.priceParts > 0) add("запчасти " + rub(b.priceParts))
                        if (b.pickupPrice > 0) add("забор " + rub(b.pickupPrice))
                        if (b.pickupPrice == 0 && b.priceParts == 0) add("забор бесплатно")
                    }.joinToString(" · ")
                    // The line is skipped when no entry was added, for example when one price is
                    // negative and the other is 0.
                    if (parts.isNotEmpty()) Text(parts, fontSize = 12.sp, color = ink2)
                }
                StatusChip(b.status)
            }
            // Blank messages are hidden, and any other message is shown quoted and in italics.
            if (b.message.isNotBlank()) {
                Text("«${b.message}»", fontSize = 12.5.sp, color = ink2, fontStyle = FontStyle.Italic, modifier = Modifier.padding(top = 8.dp))
            }
            // Only bids whose status is exactly "ACTIVE" offer a select button, and it is disabled
            // while a selection is in flight.
            if (b.status == "ACTIVE") {
                Spacer(Modifier.height(10.dp))
                PrimaryButton("Выбрать", enabled = !busy, onClick = onSelect)
            }
        }
    }
}

/**
 * Picks the Russian word form by count. For example, 0 gives the "today" label, 1 the singular
 * form, 3 the 2-to-4 form, and 7 or any negative value falls to the else form.
 */
private fun formatDays(d: Int): String = when {
    d == 0 -> "сегодня"
    d == 1 -> "готов за 1 день"
    d in 2..4 -> "готов за $d дня"
    else -> "готов за $d дней"
}
