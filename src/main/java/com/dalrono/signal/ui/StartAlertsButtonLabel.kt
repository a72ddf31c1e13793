/*
 * Row content for the button that starts camera alerts: an icon followed by a 17 sp label.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The leading spaces in the label make the gap after the icon without a Spacer. The icon has no
 * contentDescription because the text names the action.
 */
val startAlertsButtonLabel: @Composable RowScope.() -> Unit = {
                Icon(Icons.Filled.NotificationsActive, contentDescription = null)
                Text("  Start camera alerts", fontSize = 17.sp)
            }
