/*
 * Button content for going to the map. It shows a map icon and then a label; the icon has a null
 * contentDescription because the label already names the action.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val doneButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Map, contentDescription = null)
        Text("  Done · map")
    }
