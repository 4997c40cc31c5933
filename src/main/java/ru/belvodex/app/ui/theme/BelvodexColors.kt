package ru.belvodex.app.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

/**
 * Полная система цветов приложения.
 * bg       — фон экрана
 * bgDeep   — глубокий фон
 * card     — фон карточки
 * ink      — основной текст
 * ink2     — второстепенный текст
 * line     — разделитель / border
 * accent   — фирменный акцентный цвет
 * onAccent — цвет текста поверх accent
 * accentSoft — мягкая подсветка фона акцентом
 * ok / warn / info / pro — семантические цвета + их soft-варианты
 */
@Stable
class BelvodexColors(
    val bg: Color,
    val bgDeep: Color,
    val card: Color,
    val ink: Color,
    val ink2: Color,
    val line: Color,
    val accent: Color,
    val onAccent: Color,
    val accentSoft: Color,
    val ok: Color,
    val okSoft: Color,
    val warn: Color,
    val warnSoft: Color,
    val info: Color,
    val infoSoft: Color,
    val pro: Color,
    val proSoft: Color,
)
