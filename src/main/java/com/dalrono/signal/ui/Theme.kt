/*
 * Builds a dark Material 3 theme from the Tac palette and maps scan and detector values to display
 * colors. SignalTheme wraps content in MaterialTheme with the private scheme. It uses default
 * typography with only two styles switched to Tac.mono. The color helpers are plain functions that
 * need no composition. In blipColor, alert state overrides the category color.
 */
package com.dalrono.signal.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import com.dalrono.signal.detector.RadarBand
import com.dalrono.signal.scan.AlertState
import com.dalrono.signal.scan.Category
import com.dalrono.signal.scan.DeviceView

/**
 * The surfaceContainer levels reuse the bg, panel and panel2 colors, so raised containers get no
 * separate tints.
 */
private val scheme = darkColorScheme(
    primary = Tac.green, onPrimary = Color.Black,
    secondary = Tac.amber, onSecondary = Color.Black,
    secondaryContainer = Tac.greenDim.copy(alpha = 0.35f),
    onSecondaryContainer = Tac.green,
    tertiary = Tac.cyan,
    background = Tac.bg, onBackground = Tac.text,
    surface = Tac.panel, onSurface = Tac.text,
    surfaceVariant = Tac.panel2, onSurfaceVariant = Tac.gray,
    error = Tac.red, outline = Tac.grid, outlineVariant = Tac.grid,
    surfaceContainer = Tac.panel, surfaceContainerHigh = Tac.panel2,
    surfaceContainerHighest = Tac.panel2, surfaceContainerLow = Tac.bg,
)

val MonoSmall = TextStyle(color = Tac.gray, fontSize = 11.sp, fontFamily = Tac.mono)
val MonoBody = TextStyle(color = Tac.text, fontSize = 13.sp, fontFamily = Tac.mono)

fun Category.color(): Color = when (this) {
    Category.FLEET -> Tac.amber
    Category.INFRA -> Tac.cyan
    Category.CONSUMER -> Tac.green
    Category.CUSTOM -> Tac.magenta
    Category.UNKNOWN -> Tac.gray
}

/** Exhaustive over RadarBand, so each band keeps its own color in lists. */
val RadarBand.color: Color get() = when (this) {
    RadarBand.LASER -> Tac.red
    RadarBand.KA -> Tac.amber
    RadarBand.K -> Tac.magenta
    RadarBand.X -> Tac.cyan
    RadarBand.KU -> Tac.violet
    RadarBand.UNKNOWN -> Tac.gray
}

/**
 * Only NONE falls back to the category color: a FLEET device draws amber until it is WATCH (red)
 * or MUTED (half-transparent gray).
 */
fun DeviceView.blipColor(): Color = when (decision.state) {
    AlertState.WATCH -> Tac.red
    AlertState.MUTED -> Tac.gray.copy(alpha = 0.5f)
    AlertState.NONE -> category.color()
}

@Composable
fun SignalTheme(content: @Composable () -> Unit) {
    // Copying the default Typography keeps every other text style at its Material default.
    val base = Typography()
    MaterialTheme(
        colorScheme = scheme,
        typography = base.copy(
            titleLarge = base.titleLarge.copy(fontFamily = Tac.mono, letterSpacing = 4.sp),
            labelSmall = base.labelSmall.copy(fontFamily = Tac.mono),
        ),
        content = content,
    )
}
