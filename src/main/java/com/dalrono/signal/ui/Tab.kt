/*
 * Defines the fixed set of navigation tabs, each pairing a label with a filled Material icon;
 * declaration order sets ordinals and the order that values() returns.
 */
package com.dalrono.signal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Adding or reordering entries changes ordinals, so anything stored by ordinal would point at a
 * different tab.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    RADAR("Radar", Icons.Filled.Radar),
    LIST("List", Icons.Filled.FormatListBulleted),
    MAP("Map", Icons.Filled.Map),
    RULES("Rules", Icons.Filled.Tune),
    DIAG("Diag", Icons.Filled.MonitorHeart),
    ABOUT("About", Icons.Filled.Info),
}
