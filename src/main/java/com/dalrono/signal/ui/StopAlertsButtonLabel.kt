/*
 * Row content for the stop-alerts button. It matches the start label's icon-then-text layout and
 * 17 sp size, with leading spaces in the text making the gap after the icon.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val stopAlertsButtonLabel: @Composable RowScope.() -> Unit = {
                Icon(Icons.Filled.Stop, contentDescription = null)
                Text("  Stop camera alerts", fontSize = 17.sp)
            }
