/*
 * Defines a light and a dark BelvodexColors palette and picks one at composition time from the
 * system dark-mode setting. BelvodexTheme provides the chosen palette through LocalBelvodexColors
 * and also maps it into a Material 3 color scheme. As a result, the app's own color getters and
 * standard Material components draw from the same palette. The getters read the composition local,
 * so they work only in composable code, and outside BelvodexTheme they return the light values.
 */
package ru.belvodex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Light palette; accent and pro hold the same value here, so anything tinted with pro matches the
 * primary color in light mode.
 */
val LightBelvodexColors = BelvodexColors(
    bg = Color(0xFFF3F6F8), bgDeep = Color(0xFFEAF0F4), card = Color(0xFFFFFFFF),
    ink = Color(0xFF1E2A33), ink2 = Color(0xFF5C6B77), line = Color(0xFFD9E2E9),
    accent = Color(0xFF0F6B5C), onAccent = Color(0xFFFFFFFF),
    accentSoft = Color(0xFFDCEDEA),
    ok = Color(0xFF2E7D5B), okSoft = Color(0xFFE0F0E9),
    warn = Color(0xFFB23A2E), warnSoft = Color(0xFFF9E3E0),
    info = Color(0xFF3D6B99), infoSoft = Color(0xFFE2EAF0),
    pro = Color(0xFF0F6B5C), proSoft = Color(0xFFEAF3EE),
)

/**
 * Dark palette; unlike the light one, pro has its own value distinct from accent.
 */
val DarkBelvodexColors = BelvodexColors(
    bg = Color(0xFF17191D), bgDeep = Color(0xFF101216), card = Color(0xFF1F232A),
    ink = Color(0xFFEDE9E3), ink2 = Color(0xFF9A948B), line = Color(0xFF2C313A),
    accent = Color(0xFFF2A33C), onAccent = Color(0xFF1A1206),
    accentSoft = Color(0xFF3D3220),
    ok = Color(0xFF7BC8A4), okSoft = Color(0xFF1E2E26),
    warn = Color(0xFFF08A6E), warnSoft = Color(0xFF3A2420),
    info = Color(0xFF7FA8D0), infoSoft = Color(0xFF22303E),
    pro = Color(0xFFE8C96A), proSoft = Color(0xFF3A3320),
)

/**
 * compositionLocalOf lets readers recompose when the provided palette changes, such as on a system
 * dark-mode switch. Code read outside BelvodexTheme gets the light palette rather than an error.
 */
val LocalBelvodexColors = compositionLocalOf { LightBelvodexColors }

// Цвета с авто-переключением для светлой/тёмной темы
val bg: Color @Composable get() = LocalBelvodexColors.current.bg
/**
 * Each getter reads LocalBelvodexColors.current, so a composable that uses one subscribes to the
 * local and recomposes when the provided palette is swapped; non-composable code cannot call them.
 */
val bgDeep: Color @Composable get() = LocalBelvodexColors.current.bgDeep
val surfaceCard: Color @Composable get() = LocalBelvodexColors.current.card
val ink: Color @Composable get() = LocalBelvodexColors.current.ink
val ink2: Color @Composable get() = LocalBelvodexColors.current.ink2
val line: Color @Composable get() = LocalBelvodexColors.current.line
val accent: Color @Composable get() = LocalBelvodexColors.current.accent
val onAccent: Color @Composable get() = LocalBelvodexColors.current.onAccent
val accentSoft: Color @Composable get() = LocalBelvodexColors.current.accentSoft
val ok: Color @Composable get() = LocalBelvodexColors.current.ok
val okSoft: Color @Composable get() = LocalBelvodexColors.current.okSoft
val warn: Color @Composable get() = LocalBelvodexColors.current.warn
val warnSoft: Color @Composable get() = LocalBelvodexColors.current.warnSoft
val info: Color @Composable get() = LocalBelvodexColors.current.info
val infoSoft: Color @Composable get() = LocalBelvodexColors.current.infoSoft
val pro: Color @Composable get() = LocalBelvodexColors.current.pro
val proSoft: Color @Composable get() = LocalBelvodexColors.current.proSoft

// Схема Material 3 из палитры; остальные роли берутся по умолчанию
@Composable
private fun materialScheme(c: BelvodexColors, dark: Boolean) = if (dark) darkColorScheme(
    // Основные цвета
    primary = c.accent,
    onPrimary = c.onAccent,
    primaryContainer = c.accentSoft,
    onPrimaryContainer = c.accent,

    // Вторичные цвета (используем info из палитры)
    secondary = c.info,
    onSecondary = c.onAccent,
    secondaryContainer = c.infoSoft,
    onSecondaryContainer = c.info,

    // Фоны и поверхности
    background = c.bg,
    onBackground = c.ink,
    surface = c.card,
    onSurface = c.ink,
    surfaceVariant = c.bgDeep,
    onSurfaceVariant = c.ink2,

    // Ошибки (используем warn из палитры)
    error = c.warn,
    errorContainer = c.warnSoft,
    onErrorContainer = c.warn,

    // Границы
    outline = c.line,
) else lightColorScheme(
    // Основные цвета
    primary = c.accent,
    onPrimary = c.onAccent,
    primaryContainer = c.accentSoft,
    onPrimaryContainer = c.accent,

    // Вторичные цвета (используем info из палитры)
    secondary = c.info,
    onSecondary = c.onAccent,
    secondaryContainer = c.infoSoft,
    onSecondaryContainer = c.info,

    // Фоны и поверхности
    background = c.bg,
    onBackground = c.ink,
    surface = c.card,
    onSurface = c.ink,
    surfaceVariant = c.bgDeep,
    onSurfaceVariant = c.ink2,

    // Ошибки (используем warn из палитры)
    error = c.warn,
    errorContainer = c.warnSoft,
    onErrorContainer = c.warn,

    // Границы
    outline = c.line,
)

// Тема
@Composable
fun BelvodexTheme(content: @Composable () -> Unit) {
    // Read during composition, so a system dark-mode switch recomposes BelvodexTheme and replaces
    // both the custom palette and the Material scheme together.
    val dark = isSystemInDarkTheme()
    val colors = if (dark) DarkBelvodexColors else LightBelvodexColors
    // The palette is provided around MaterialTheme, so everything in content sees the same
    // BelvodexColors through the getters as through MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalBelvodexColors provides colors) {
        // materialScheme maps the same palette fields to the same roles in both branches,
        // secondary taking info and error taking warn, and onSecondary reuses onAccent. The dark
        // flag only decides whether darkColorScheme or lightColorScheme supplies defaults for
        // roles left unmapped, such as tertiary and onError.
        MaterialTheme(
            colorScheme = materialScheme(colors, dark),
            content = content,
        )
    }
}
