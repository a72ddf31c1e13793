/*
 * Draws a fixed insights icon for the intel toggle, with only its tint following the flag passed
 * in.
 */
package com.dalrono.signal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Intel icon, violet while the intel view is shown. */
@Composable
internal fun IntelIcon(showIntel: Boolean) {
    // The glyph never changes, so gray versus violet is the only visual cue.
    Icon(
        Icons.Filled.Insights,
        contentDescription = "Intel: product families, clusters, baseline",
        tint = if (showIntel) Tac.violet else Tac.gray,
    )
}
