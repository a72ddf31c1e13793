/*
 * Draws a bell icon driven by an observed alert state, so it redraws whenever that state's running
 * flag changes.
 */
package com.dalrono.signal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dalrono.signal.alerts.AlertRun

/** Alert icon reflects whether the camera alerts are currently running. */
@Composable
internal fun AlertIcon(alertRun: State<AlertRun>) {
    // Glyph and tint read the same flag: an active cyan bell while running, an empty gray bell
    // otherwise.
    Icon(
        if (alertRun.value.running) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsNone,
        contentDescription = "Camera alerts",
        tint = if (alertRun.value.running) Tac.cyan else Tac.gray,
    )
}
