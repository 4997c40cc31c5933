/*
 * Renders the signed-in user's profile. The screen shows a header card and then a section that
 * depends on the session role: a garage and a free-service note for CUSTOMER, or a tariff card and
 * a PRO offer for CONTRACTOR. Four state holders start empty. One LaunchedEffect fills them from
 * the loaders, and each change redraws the Column. Any other role string gets only the header and
 * the logout button.
 */
package ru.belvodex.app.ui.profile

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.apiCall
import ru.belvodex.app.data.Car
import ru.belvodex.app.data.Me
import ru.belvodex.app.data.Plan
import ru.belvodex.app.data.Subscription
import ru.belvodex.app.ui.Chip
import ru.belvodex.app.ui.NoteCard
import ru.belvodex.app.ui.TitleRow
import ru.belvodex.app.ui.theme.accent
import ru.belvodex.app.ui.theme.ink2
import ru.belvodex.app.ui.theme.pro
import ru.belvodex.app.ui.theme.proSoft
import ru.belvodex.app.ui.theme.surfaceCard

@Composable
fun ProfileScreen(container: AppContainer, nav: NavHostController) {
    // The scope is tied to this composition, so a logout started from the button is cancelled if
    // the screen leaves composition first.
    val scope = rememberCoroutineScope()
    // Until the effect below succeeds, these stay null or empty, and the UI renders its fallbacks
    // rather than waiting.
    var me by remember { mutableStateOf<Me?>(null) }
    var cars by remember { mutableStateOf<List<Car>>(emptyList()) }
    var sub by remember { mutableStateOf<Subscription?>(null) }
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }

    // The Unit key makes this run once when the screen enters composition. The calls run one after
    // another, and each sits in its own runCatching, so a failed call leaves only its own state at
    // the default while the later calls still run.
    LaunchedEffect(Unit) {
        runCatching { apiCall { loadMe(container) } }.onSuccess { me = it }
        // The role is read from the session, not from the loaded profile, so the fetches do not
        // wait on loadMe succeeding.
        if (container.session.role == "CUSTOMER") {
            runCatching { apiCall { loadMyCars(container) } }.onSuccess { cars = it }
        }
        if (container.session.role == "CONTRACTOR") {
            runCatching { apiCall { loadSubscription(container) } }.onSuccess { sub = it }
            // Plans are loaded separately from the subscription, so the PRO offer can still appear
            // when the subscription call fails.
            runCatching { apiCall { loadPlans(container) } }.onSuccess { plans = it }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TitleRow("Профиль")

        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(surfaceCard)) {
            Column(Modifier.padding(14.dp)) {
                // The name falls back in order: the loaded profile, then the session name, then a
                // dash.
                Text(me?.name ?: container.session.name ?: "—", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // Every role except CONTRACTOR gets the customer label, including roles this
                // screen does not otherwise handle.
                val role = if (container.session.role == "CONTRACTOR") "исполнитель" else "заказчик"
                // While the profile is null, the email is an empty string, so the line reads " ·
                // role" with a leading separator.
                Text("${me?.email ?: ""} · $role", color = ink2, fontSize = 12.5.sp)
            }
        }
        Spacer(Modifier.height(10.dp))

        if (container.session.role == "CUSTOMER") {
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(surfaceCard)) {
                Column(Modifier.padding(14.dp)) {
                    Text("Гараж", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    // This also shows when loadMyCars failed, because the list then stays at its
                    // empty default.
                    if (cars.isEmpty()) Text("Пока пусто", color = ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                    cars.forEach { car ->
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text("${car.make} ${car.model}, ${car.year}", fontSize = 13.5.sp)
                            // Only the last four VIN characters are shown; for "1HGCM82633A004352"
                            // the text is "VIN ···4352". A VIN shorter than four characters is
                            // shown whole.
                            car.vin?.let { Text("VIN ···${it.takeLast(4)}", color = ink2, fontSize = 12.sp) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            NoteCard("Заказчикам сервис бесплатен. Оплату работ вы обсуждаете с механиком напрямую — BelvoDex только сводит людей.")
        }

        if (container.session.role == "CONTRACTOR") {
            // The tariff card appears only after the subscription has loaded. Until then, or after
            // a failure, nothing takes its place.
            sub?.let { s ->
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(surfaceCard)) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Тариф", fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                            Chip(
                                s.plan,
                                if (s.plan == "PRO") proSoft else MaterialTheme.colorScheme.surfaceVariant,
                                if (s.plan == "PRO") pro else ink2,
                            )
                        }
                        // When there is no quota object, no usage line is drawn. A positive daily
                        // limit shows the count, for example usedToday 3 with bidsPerDay 10 gives
                        // "3 из 10". A limit of zero or less is shown as unlimited.
                        s.quota?.let { q ->
                            if (q.bidsPerDay > 0) {
                                Text("Отклики сегодня: ${q.usedToday} из ${q.bidsPerDay}", color = ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                            } else {
                                Text("Отклики без лимита", color = ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            // The offer needs a plan whose code is exactly "PRO"; without one the card is skipped.
            // Its border is drawn whenever the subscription is not PRO, and that includes a null
            // subscription, since null != "PRO".
            plans.firstOrNull { it.code == "PRO" }?.let { plan ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(surfaceCard),
                    border = if (sub?.plan != "PRO") BorderStroke(1.dp, accent) else null,
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Chip("PRO", proSoft, pro)
                        Text("${plan.priceMonthRub} ₽/мес или ${plan.priceYearRub} ₽/год", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
                        plan.features.forEach { f ->
                            Text("✓ $f", color = ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                        }
                        // The same null-inclusive test as the border, so the payment note also
                        // shows while the subscription is missing.
                        if (sub?.plan != "PRO") {
                            Spacer(Modifier.height(10.dp))
                            NoteCard("Оплата появится после подключения ЮKassa. BelvoDex не берёт процент с заказов — только подписка.")
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }

        Spacer(Modifier.height(14.dp))
        // logout suspends, so it runs in the remembered scope instead of directly in the click
        // handler.
        TextButton(onClick = { scope.launch { logout(container, nav) } }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Выйти из аккаунта")
        }
        Spacer(Modifier.height(24.dp))
    }
}
