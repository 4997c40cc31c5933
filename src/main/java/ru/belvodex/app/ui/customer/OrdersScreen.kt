/*
 * Implements the customer's order screens in Compose: a list of the user's orders, a summary card
 * for each order, and a form that posts a new order. OrdersScreen fetches orders in a
 * LaunchedEffect keyed on a retry counter and shows error, loading, empty or list states. Tapping
 * a card navigates to that order's route. CreateOrderScreen loads the garage once and keeps every
 * form field in remembered state. It keeps the work format consistent with the not-drivable and
 * pickup flags, then sends an OrderIn on submit and navigates to the created order.
 */
package ru.belvodex.app.ui.customer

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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import ru.belvodex.app.data.Car
import ru.belvodex.app.data.Order
import ru.belvodex.app.data.OrderIn
import ru.belvodex.app.data.apiCall
import ru.belvodex.app.ui.CATEGORY_TITLES
import ru.belvodex.app.ui.Chip
import ru.belvodex.app.ui.EmptyBox
import ru.belvodex.app.ui.ErrorBox
import ru.belvodex.app.ui.FORMAT_TITLES
import ru.belvodex.app.ui.LoadingBox
import ru.belvodex.app.ui.NoteCard
import ru.belvodex.app.ui.PrimaryButton
import ru.belvodex.app.ui.Routes
import ru.belvodex.app.ui.StatusChip
import ru.belvodex.app.ui.TitleRow
import ru.belvodex.app.ui.categoryTitle
import ru.belvodex.app.ui.dateTime
import ru.belvodex.app.ui.formatTitle
import ru.belvodex.app.ui.theme.accent
import ru.belvodex.app.ui.theme.ink2
import ru.belvodex.app.ui.theme.surfaceCard
import ru.belvodex.app.ui.theme.warn
import ru.belvodex.app.ui.theme.warnSoft

/**
 * Shows the customer's orders using three remembered values; the branch order in the when below
 * decides which state wins.
 */
@Composable
fun OrdersScreen(container: AppContainer, nav: NavHostController) {
    // null means not loaded yet, which is distinct from an empty list, meaning the server returned
    // no orders.
    var orders by remember { mutableStateOf<List<Order>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as the LaunchedEffect key. Incrementing it from the error box's retry relaunches
    // the fetch, for example 0 becomes 1.
    var reload by remember { mutableStateOf(0) }

    LaunchedEffect(reload) {
        // Clears the old error first so the when falls through to the loading box while orders is
        // still null.
        error = null
        // runCatching routes any exception from the call to onFailure, so a failed request only
        // sets the message and leaves orders untouched.
        runCatching { apiCall { container.api.myOrders() } }
            .onSuccess { orders = it }
            .onFailure { error = it.message ?: "Ошибка загрузки" }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        TitleRow("Мои заказы")
        // Error is tested before orders, so a failure shows the error box even if a list is
        // already held.
        when {
            error != null -> ErrorBox(error!!) { reload++ }
            orders == null -> LoadingBox()
            orders!!.isEmpty() -> EmptyBox("Пока нет заказов. Создайте первый — механики Магадана увидят его в ленте.")
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(orders!!) { order ->
                    OrderCard(order) { nav.navigate(Routes.order(order.id)) }
                }
                // A trailing spacer item leaves room below the last card.
                item { Spacer(Modifier.height(12.dp)) }
            }
        }
    }
}

/**
 * Summary card for one order; the whole card is clickable and forwards to onClick.
 */
@Composable
fun OrderCard(o: Order, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement =
                Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "${categoryTitle(o.category)} · ${o.car.make} ${o.car.model}",
                    fontWeight = FontWeight.Bold, fontSize = 15.5.sp, modifier = Modifier.weight(1f)
                )
                StatusChip(o.status)
            }
            Text(o.description, color = ink2, fontSize = 13.sp,
                maxLines = 2,
                modifier = Modifier.padding(top = 3.dp)
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 9.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Chip(formatTitle(o.format), MaterialTheme.colorScheme.surfaceVariant, ink2)
                // A null bidCount drops the prefix entirely. For example, 3 renders "3 откл. · "
                // before the date, while null renders just the date.
                val bidTxt = o.bidCount?.let { "$it откл. · " }.orEmpty()
                Text(
                    bidTxt + dateTime(o.createdAt),
                    color = if ((o.bidCount ?: 0) > 0) accent else ink2,
                    fontSize = 12.5.sp,
                    fontWeight = if ((o.bidCount ?: 0) > 0) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Form for a new order; the publish button reads all field values from the remembered state below.
 */
@Composable
fun CreateOrderScreen(container: AppContainer, nav: NavHostController) {
    val scope = rememberCoroutineScope()
    var cars by remember { mutableStateOf<List<Car>?>(null) }
    var carId by remember { mutableStateOf<String?>(null) }
    // Initial codes. A chip shows as selected only when its key in CATEGORY_TITLES or
    // FORMAT_TITLES equals this value.
    var category by remember { mutableStateOf("suspension") }
    var format by remember { mutableStateOf("at_contractor") }
    var description by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var notDrivable by remember { mutableStateOf(false) }
    var needPickup by remember { mutableStateOf(false) }
    var urgent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // True while the create request runs; it is passed as the button's loading flag.
    var submitting by remember { mutableStateOf(false) }

    // On failure cars becomes an empty list, so the garage-empty note shows instead of endless
    // loading. carId stays null, which keeps the publish button disabled. On success the
    // first car is preselected, or null if the list is empty.
    LaunchedEffect(Unit) {
        runCatching { apiCall { container.api.myCars() } }
            .onSuccess { cars = it; carId = it.firstOrNull()?.id }
            .onFailure { cars = emptyList() }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        TitleRow("Новый заказ")

        Text("Автомобиль", color = ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        when {
            cars == null -> Text("Загрузка гаража…", color = ink2, fontSize = 13.sp)
            cars!!.isEmpty() -> NoteCard(
                "Гараж пуст — добавьте автомобиль в профиле.", warn = true
            )
            else -> Row(
                Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One chip per car, and selecting a chip sets carId. The submit's carId!! relies
                // on the button staying disabled while carId is null.
                for (c in cars!!) FilterChip(
                    carId == c.id, { carId = c.id },
                    label = { Text("${c.make} ${c.model}") }
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Категория", color = ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(
            Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lays out category chips three per row in the map's iteration order; for example,
                // 7 entries give rows of 3, 3 and 1.
                CATEGORY_TITLES.entries.toList().chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        for ((code, title) in row) {
                            FilterChip(category == code, { category = code },
                                label = { Text(title) })
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = description, onValueChange = { description = it },
            label = { Text("Опишите проблему подробно") },
            minLines = 3, modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(10.dp))
        Text("Формат работы", color = ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Same layout with two format chips per row. The at_contractor chip is disabled while
            // the car is marked not drivable.
            FORMAT_TITLES.entries.toList().chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    for ((code, title) in row) {
                        FilterChip(
                            format == code, { format = code },
                            label = { Text(title) },
                            enabled = !(notDrivable && code == "at_contractor")
                        )
                    }
                }
            }
        }
        // A car that can't drive can't be brought to the contractor
        if (notDrivable && format == "at_contractor") format = "tow_needed"

        Spacer(Modifier.height(4.dp))
        FlagCheck("Машина не на ходу", notDrivable) {
            // Moves format off at_contractor within the same click, so the disabled chip is never
            // left selected.
            notDrivable = it; if (it && format == "at_contractor") format = "tow_needed"
        }
        FlagCheck("Нужно забрать машину от дома", needPickup) {
            // Checking this switches format to pickup_by_contractor; unchecking it leaves format
            // unchanged.
            needPickup = it; if (it) format = "pickup_by_contractor"
        }
        FlagCheck("Срочный заказ", urgent) { urgent = it }

        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = address, onValueChange = { address = it },
            label = { Text("Адрес / район Магадана") },
            supportingText = { Text("Адрес нужен только для выбора мастера, публично он не показывается") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(16.dp))
        // Message from a failed submit, shown above the button until the next attempt clears it.
        error?.let {
            Text(it, color = warn, fontSize = 13.5.sp)
            Spacer(Modifier.height(8.dp))
        }
        PrimaryButton(
            "Опубликовать заказ",
            enabled = carId != null && description.isNotBlank() && address.isNotBlank(),
            loading = submitting
        ) {
            // Runs in the composition's scope, so leaving the screen cancels a pending request.
            scope.launch {
                submitting = true; error = null
                // Description and address are trimmed before sending; the isNotBlank checks
                // guarantee the trimmed values are non-empty.
                runCatching {
                    apiCall {
                        container.api.createOrder(
                            OrderIn(
                                carId = carId!!, category = category,
                                description = description.trim(), format = format,
                                isNotDrivable = notDrivable,
                                isUrgent = urgent, address = address.trim(),
                                // No location source in the app yet: Order's own default.
                                lat = 0.0, lon = 0.0
                            )
                        )
                    }
                }.onSuccess { nav.navigate(Routes.order(it.id)) {
                        // Pops back to the orders tab but keeps it, so going back from the new
                        // order skips this form.
                        popUpTo("orders") { inclusive = false }
                    } }
                    .onFailure { error = it.message ?: "Не удалось создать заказ" }
                // Reset after either outcome; on success, navigation has already been requested by
                // this point.
                submitting = false
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Toggle drawn as a card. Tapping anywhere passes the flipped value to onChange, and the caller
 * owns the state.
 */
@Composable
private fun FlagCheck(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clickable { onChange(!checked) },
        colors = CardDefaults.cardColors(
            containerColor = if (checked) warnSoft.copy(alpha = 0.4f) else surfaceCard
        )
    ) {
        Row(Modifier.padding(horizontal = 13.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (checked) "☑" else "☐",
                fontSize = 16.sp,
                color = if (checked) accent else ink2
            )
            // Horizontal padding of 5dp on an empty Spacer gives a 10dp gap between the box glyph
            // and the label.
            Spacer(Modifier.padding(horizontal = 5.dp))
            Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
