/*
 * Signs a user in with two server calls held in remembered state. First, requestCode mails a code
 * to the address. Then verifyCode trades the address, the code, the chosen role and an optional
 * name for a session pair. Setting codeSent replaces the first step's button with the second
 * step's fields and locks the address, so the code is checked against the address it went to. Each
 * step clears error and sets busy before its call, and resets busy after success or failure. On
 * success the pair is saved and the back stack is replaced by the home route for the role the
 * server returned.
 */
package ru.belvodex.app.ui.auth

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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.EmailRequestIn
import ru.belvodex.app.data.EmailVerifyIn
import ru.belvodex.app.data.apiCall
import ru.belvodex.app.ui.NoteCard
import ru.belvodex.app.ui.PrimaryButton
import ru.belvodex.app.ui.TitleRow
import ru.belvodex.app.ui.homeOf
import ru.belvodex.app.ui.theme.ink2
import ru.belvodex.app.ui.theme.warn

// Вход по коду из письма: сначала e-mail, затем код, роль и имя.
@Composable
fun AuthScreen(container: AppContainer, nav: NavHostController) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    // Nothing here sets it back to false, so once a code is sent the address field stays disabled
    // for as long as this screen lives.
    var codeSent by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // Sent to the server as is. The two chips below switch it between CUSTOMER and CONTRACTOR, and
    // CUSTOMER is the default.
    var role by remember { mutableStateOf("CUSTOMER") }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TitleRow("Вход")
        OutlinedTextField(
            value = email, onValueChange = { email = it },
            label = { Text("E-mail") }, enabled = !codeSent,
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        if (!codeSent) {
            PrimaryButton("Получить код", enabled = email.isNotBlank(), loading = busy) {
                scope.launch {
                    busy = true; error = null
                    // Spaces around the address are trimmed before sending. verifyCode below trims
                    // the same way, so both calls carry one address.
                    runCatching { apiCall { container.api.requestCode(EmailRequestIn(email.trim())) } }
                        .onSuccess { codeSent = true }
                        .onFailure { error = it.message ?: "Не удалось отправить код" }
                    // Runs after either outcome, because runCatching turns a failure into a value
                    // instead of throwing past this line.
                    busy = false
                }
            }
        } else {
            NoteCard("Код отправлен на ${email.trim()}")
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = code, onValueChange = { code = it },
                label = { Text("Код из письма") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(10.dp))
            Text("Я —", color = ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(role == "CUSTOMER", { role = "CUSTOMER" }, label = { Text("заказчик") })
                FilterChip(role == "CONTRACTOR", { role = "CONTRACTOR" }, label = { Text("механик") })
            }
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                label = { Text("Имя") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Войти", enabled = code.isNotBlank(), loading = busy) {
                scope.launch {
                    busy = true; error = null
                    // A blank name is left out: an existing account keeps its own.
                    val given = name.trim().ifEmpty { null }
                    // The code is also sent without surrounding spaces. The role goes as picked on
                    // the chips.
                    runCatching { apiCall { container.api.verifyCode(EmailVerifyIn(email.trim(), code.trim(), role, given)) } }
                        .onSuccess { pair ->
                            container.session.save(pair, given)
                            // The home route comes from pair.role, the server's answer, not from
                            // the chip picked here. popUpTo(0) with inclusive empties the back
                            // stack, so Back from home does not lead back to sign-in.
                            nav.navigate(homeOf(pair.role)) { popUpTo(0) { inclusive = true } }
                        }
                        .onFailure { error = it.message ?: "Не удалось войти" }
                    busy = false
                }
            }
        }
        // One error line serves both steps. Each call clears it when it starts, so a stale message
        // never sits beside a new attempt.
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = warn, fontSize = 13.5.sp)
        }
    }
}
