/*
 * Turns server codes for category, service format, request status and bid status into Russian
 * labels, and formats prices, distances and times with the Russian locale; the rest are stateless
 * Compose pieces for screens. StatusChip picks a theme colour pair by status, resolves its label
 * through the same title maps and draws it with Chip. LoadingBox, ErrorBox and EmptyBox each fill
 * all available space and centre their content, so each takes over a screen's whole body. ErrorBox
 * reuses PrimaryButton for its retry action, and no function here keeps state between calls.
 */
package ru.belvodex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.belvodex.app.ui.theme.accent
import ru.belvodex.app.ui.theme.accentSoft
import ru.belvodex.app.ui.theme.info
import ru.belvodex.app.ui.theme.infoSoft
import ru.belvodex.app.ui.theme.ink2
import ru.belvodex.app.ui.theme.ok
import ru.belvodex.app.ui.theme.okSoft
import ru.belvodex.app.ui.theme.onAccent
import ru.belvodex.app.ui.theme.warn as warnColor
import ru.belvodex.app.ui.theme.warnSoft

/** Человекочитаемые названия из кода (категории/формат/статус). */
val CATEGORY_TITLES = mapOf(
    "diagnostics" to "Диагностика", "maintenance" to "ТО", "suspension" to "Ходовая",
    "engine" to "Двигатель", "electrical" to "Электрика", "body" to "Кузовной",
    "tires" to "Шиномонтаж", "climate" to "Кондиционер", "other" to "Другое",
)

val FORMAT_TITLES = mapOf(
    "at_contractor" to "У механика", "at_customer" to "Выезд ко мне",
    "pickup_by_contractor" to "Забор механиком", "tow_needed" to "Эвакуатор",
)

val STATUS_TITLES = mapOf(
    "DRAFT" to "Черновик", "OPEN" to "Открыт", "ASSIGNED" to "Исполнитель выбран",
    "IN_PROGRESS" to "В работе", "COMPLETED" to "Завершён", "REVIEWED" to "Отзыв оставлен",
    "CANCELLED" to "Отменён", "EXPIRED" to "Истёк",
)

val BID_STATUS_TITLES = mapOf(
    "ACTIVE" to "Активен", "SELECTED" to "Выбран", "REJECTED" to "Не выбран",
    "WITHDRAWN" to "Отозван", "EXPIRED" to "Истёк",
)

/**
 * Each lookup falls back to the raw code, so a value missing from the map is shown as-is rather
 * than as an empty label.
 */
fun categoryTitle(code: String) = CATEGORY_TITLES[code] ?: code
fun formatTitle(code: String) = FORMAT_TITLES[code] ?: code
fun statusTitle(code: String) = STATUS_TITLES[code] ?: code
fun bidStatusTitle(code: String) = BID_STATUS_TITLES[code] ?: code

/** Цена: тысячи разделяем пробелом, в конце ₽. */
fun rub(v: Int): String {
    // The %,d flag inserts the locale's grouping separator, and the replace turns any comma that
    // remains into a plain space; for example, 12500 becomes "12 500 ₽".
    val s = String.format(Locale("ru"), "%,d ₽", v)
    return s.replace(',', ' ')
}

/** Расстояние: <1 км — в метрах. */
fun km(v: Double): String = if (v < 1.0) "${(v * 1000).toInt()} м" else "%.1f км".format(Locale("ru"), v)

/**
 * A new formatter is built on each call because SimpleDateFormat is not thread-safe to share; it
 * renders in the device's default time zone.
 */
fun dateTime(ms: Long): String =
    SimpleDateFormat("d MMM, HH:mm", Locale("ru")).format(Date(ms))

/** Бейдж статуса — цвета из темы, подпись заявки или отклика. */
@Composable
fun StatusChip(status: String) {
    // The pairs are (background, foreground), and request and bid statuses share groups: OPEN and
    // ACTIVE are info, ASSIGNED, IN_PROGRESS and SELECTED are accent. Every other code, such as
    // DRAFT, CANCELLED, EXPIRED, REJECTED or WITHDRAWN, gets the neutral surfaceVariant with ink2.
    val (bg, fg) = when (status) {
        "OPEN", "ACTIVE" -> infoSoft to info
        "ASSIGNED", "IN_PROGRESS", "SELECTED" -> accentSoft to accent
        "REVIEWED", "COMPLETED" -> okSoft to ok
        else -> MaterialTheme.colorScheme.surfaceVariant to ink2
    }
    // The bid map is checked first, so ACTIVE, SELECTED, REJECTED and WITHDRAWN take bid labels.
    // EXPIRED is in both maps with the same text, so the order makes no difference for it; all
    // other codes go through statusTitle with its raw-code fallback.
    val label = if (status in BID_STATUS_TITLES) bidStatusTitle(status) else statusTitle(status)
    Chip(text = label, bg = bg, fg = fg)
}

@Composable
fun Chip(text: String, bg: Color, fg: Color, modifier: Modifier = Modifier) {
    // A 99dp corner radius is larger than half the chip's height, which rounds both ends into a
    // pill.
    Surface(color = bg, shape = RoundedCornerShape(99.dp), modifier = modifier) {
        Text(
            text,
            color = fg,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            fontWeight = FontWeight.Bold,
            fontSize = 11.5.sp,
        )
    }
}

/** Основная кнопка: акцентный фон, скруглённые углы; при загрузке — индикатор вместо текста. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // The button is disabled while loading, so repeated taps cannot fire onClick again during a
    // pending action. fillMaxWidth is applied after the caller's modifier and fills only what that
    // leaves; for example, ErrorBox passes fillMaxWidth(0.5f), which gives a half-width button.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
    ) {
        if (loading) {
            // Only the height is capped at 20dp to keep the spinner small inside the button, and
            // it is drawn in onAccent so it stands out on the accent fill.
            CircularProgressIndicator(
                modifier = Modifier.height(20.dp),
                strokeWidth = 2.dp,
                color = onAccent,
            )
        } else {
            Text(text, fontWeight = FontWeight.Bold, fontSize = 14.5.sp)
        }
    }
}

@Composable
fun LoadingBox(text: String = "Загрузка…") {
    // Fills the whole parent and centres the spinner with its caption under it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = accent)
            Spacer(Modifier.height(12.dp))
            Text(text, color = ink2, fontSize = 14.sp)
        }
    }
}

@Composable
fun ErrorBox(message: String, onRetry: (() -> Unit)? = null) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = warnColor, fontSize = 14.5.sp)
            // The retry button is drawn only when a callback is passed; with null, only the
            // message shows.
            if (onRetry != null) {
                Spacer(Modifier.height(12.dp))
                PrimaryButton(text = "Повторить", onClick = onRetry, modifier = Modifier.fillMaxWidth(0.5f))
            }
        }
    }
}

@Composable
fun EmptyBox(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = ink2, fontSize = 14.5.sp, modifier = Modifier.padding(24.dp))
    }
}

/** Инфо-плашка: мягкий инфо-фон; [warn] = true — предупреждение. */
@Composable
fun NoteCard(text: String, warn: Boolean = false) {
    // The warn flag switches the background and the text colour together, giving either
    // warnSoft/warnColor or infoSoft/info.
    Surface(
        color = if (warn) warnSoft else infoSoft,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        val fg = if (warn) warnColor else info
        Text(
            text,
            color = fg,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
        )
    }
}

/** Заголовок секции (20sp, жирный) с необязательным элементом справа. */
@Composable
fun TitleRow(title: String, trailing: (@Composable () -> Unit)? = null) {
    // SpaceBetween pushes the trailing slot to the right edge; when trailing is null, the title
    // sits alone at the start.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        trailing?.invoke()
    }
}
