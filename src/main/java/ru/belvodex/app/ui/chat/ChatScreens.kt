/*
 * Renders the chat list and a per-order conversation with Jetpack Compose. Every backend call goes
 * through container.api inside apiCall and runCatching, so a failure becomes a Result instead of
 * an exception. ThreadsScreen loads threads each time a reload counter changes and opens the chat
 * route for the tapped thread's orderId. ChatScreen fetches its title once, then polls messages
 * and marks them read in a loop keyed on orderId; sending posts the trimmed input and reloads.
 * MessageBubble picks side, colour and sender label by comparing the message sender with the
 * session user id.
 */
package ru.belvodex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.ChatMessage
import ru.belvodex.app.data.ChatMessageIn
import ru.belvodex.app.data.ChatThread
import ru.belvodex.app.data.apiCall
import ru.belvodex.app.ui.EmptyBox
import ru.belvodex.app.ui.ErrorBox
import ru.belvodex.app.ui.LoadingBox
import ru.belvodex.app.ui.Routes
import ru.belvodex.app.ui.TitleRow
import ru.belvodex.app.ui.dateTime
import ru.belvodex.app.ui.theme.accent
import ru.belvodex.app.ui.theme.accentSoft
import ru.belvodex.app.ui.theme.ink2
import ru.belvodex.app.ui.theme.surfaceCard

// Список чатов: загружается при открытии и по кнопке повтора после ошибки.
@Composable
fun ThreadsScreen(container: AppContainer, nav: NavHostController) {
    // Null means not loaded yet, which is distinct from an empty list; the empty list shows the
    // empty-state box instead of the spinner.
    val threads = remember { mutableStateOf<List<ChatThread>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // This counter serves only as the effect key. Incrementing it from the retry button restarts
    // the LaunchedEffect and cancels any load still running.
    val reload = remember { mutableStateOf(0) }

    LaunchedEffect(reload.value) {
        // Clearing the error first lets the screen leave the error box while the retry runs. The
        // threads value keeps whatever it last held.
        error.value = null
        // A failure with a null message falls back to the fixed loading-error text.
        runCatching { apiCall { container.api.threads() } }
            .onSuccess { threads.value = it }
            .onFailure { error.value = it.message ?: "Ошибка загрузки" }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        TitleRow("Чаты")
        when {
            // Branch order matters. An error wins over any list, and the non-null assertions below
            // hold only because the earlier branches already excluded null.
            error.value != null -> ErrorBox(error.value!!) { reload.value++ }
            threads.value == null -> LoadingBox()
            threads.value!!.isEmpty() -> EmptyBox("Чат откроется после выбора исполнителя — контакты защищены.")
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(threads.value!!) { thread ->
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { nav.navigate(Routes.chat(thread.orderId)) },
                    ) {
                        Text(
                            thread.orderTitle,
                            modifier = Modifier.padding(14.dp),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // This trailing spacer keeps the last card clear of the screen edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

// Чат по заказу: сообщения опрашиваются раз в 5 сек, пока экран открыт.
@Composable
fun ChatScreen(container: AppContainer, nav: NavHostController, orderId: String) {
    // This scope belongs to the composition and serves the retry and send handlers, so their
    // coroutines stop when the screen leaves.
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<ChatMessage>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("Чат") }
    val listState = rememberLazyListState()
    // The user id is handed to every bubble to tell the user's own messages from the other
    // party's.
    val myId = container.session.userId

    // Ошибку показываем, только если сообщений ещё нет; иначе остаётся прежний список.
    // Удачная загрузка ошибку снимает.
    suspend fun load() {
        // If the first load fails, the error box appears. If a later poll fails while a list
        // exists, the error stays unset and the old list remains.
        runCatching { apiCall { container.api.messages(orderId) } }
            .onSuccess { messages.value = it; error.value = null }
            .onFailure { if (messages.value == null) error.value = it.message }
    }

    // The effect is keyed on orderId, so switching to another order cancels this loop and restarts
    // it with a fresh title fetch. Leaving the screen also cancels it.
    LaunchedEffect(orderId) {
        // Заголовок берём один раз из списка тредов.
        runCatching { apiCall { container.api.threads() } }.onSuccess { list ->
            title.value = list.firstOrNull { it.orderId == orderId }?.orderTitle ?: "Чат"
        }

        while (isActive) {
            load()
            // Messages are marked read only after at least one successful load. A markRead failure
            // is swallowed and polling continues.
            if (messages.value != null) {
                runCatching { apiCall { container.api.markRead(orderId) } }
            }
            // The delay starts after load and markRead finish. With two one-second requests, polls
            // start roughly 7 seconds apart.
            delay(5_000) // Опрос раз в 5 сек.
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(title.value, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        when {
            // Retry calls load directly in the composition scope, while the polling loop keeps
            // running alongside it.
            error.value != null -> ErrorBox(error.value!!) { scope.launch { load() } }
            messages.value == null -> LoadingBox()
            else -> {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    reverseLayout = true, // Список начинается снизу.
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(messages.value!!) { message -> MessageBubble(message, myId) }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = { input.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Сообщение") },
                        maxLines = 3,
                    )
                    // This spacer has no size of its own; its padding alone provides the gap
                    // between the field and the button.
                    Spacer(Modifier.padding(horizontal = 4.dp))
                    IconButton(
                        onClick = {
                            val text = input.value.trim()
                            if (text.isNotEmpty() && !sending.value) {
                                scope.launch {
                                    sending.value = true
                                    runCatching { apiCall { container.api.sendMessage(orderId, ChatMessageIn(text = text)) } }
                                        .onSuccess {
                                            // The input is cleared only on success, so text from a
                                            // failed send stays in the field for another try.
                                            input.value = ""
                                            // Сразу перезагружаем тред.
                                            load()
                                        }
                                        .onFailure { error.value = it.message }
                                    // This reset runs after both outcomes, which re-enables
                                    // sending.
                                    sending.value = false
                                }
                            }
                        },
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    }
                }
            }
        }
    }
}

// Сообщение: свои — справа на мягком акценте, собеседника — слева, с именем.
@Composable
private fun MessageBubble(message: ChatMessage, myId: String?) {
    // Own messages align to the end on the soft accent colour. Everything else aligns to the start
    // on the card colour.
    val mine = message.senderId == myId
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            color = if (mine) accentSoft else surfaceCard,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.widthIn(max = 280.dp),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The sender name is shown only on the other party's messages.
                if (!mine) Text(message.senderName, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // A null text renders as an empty line rather than failing.
                Text(message.text.orEmpty(), fontSize = 14.5.sp)
                Text(dateTime(message.createdAt), color = ink2, fontSize = 11.sp)
            }
        }
    }
}
