/*
 * Builds the important-notice card from two public string constants, a vendor-match disclaimer and
 * a Wi-Fi scan throttling note. They are shown one after the other with an 8 dp gap.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Top-level and public, so code elsewhere in the module can show the same wording.
 */
const val DISCLAIMER =
    "A manufacturer match is not proof of law enforcement or surveillance. " +
        "Vendor names come from the public IEEE registry and only say who was " +
        "assigned a MAC block; the same hardware is sold to businesses, transit, " +
        "utilities, fleets and consumers. Randomized MACs have no registered " +
        "owner at all."

/**
 * Display text only; no scan scheduling in this file reads these figures.
 */
const val THROTTLE_NOTE =
    "Android throttles Wi-Fi scans: about 4 scans per 2 minutes while the app " +
        "is in the foreground, and roughly 1 scan per 30 minutes in the " +
        "background. Between scans EzRadar shows the OS's cached results (and " +
        "any scans other apps trigger)."

/**
 * The disclaimer is drawn first, in Tac.amber and SemiBold, so it stands out above the plain
 * MonoBody throttle note.
 */
val importantCardContent: @Composable ColumnScope.() -> Unit = {
            Text(
                DISCLAIMER,
                color = Tac.amber,
                fontWeight = FontWeight.SemiBold,
                style = MonoBody,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                THROTTLE_NOTE,
                style = com.dalrono.signal.ui.MonoBody,
            )
        }
