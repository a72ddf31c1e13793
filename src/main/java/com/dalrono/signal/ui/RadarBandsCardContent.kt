/*
 * Card content that shows the radar bands reference followed by a short hint about linking a
 * detector.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The hint sits under RadarBandsReference with 4 dp of top padding, in the smaller MonoSmall
 * style, so it reads as a footnote.
 */
val radarBandsCardContent: @Composable ColumnScope.() -> Unit = {
            RadarBandsReference()
            Text(
                "To see a real detector's alerts in EzRadar, link it under Diag → Radar detector link.",
                modifier = Modifier.padding(top = 4.dp),
                style = com.dalrono.signal.ui.MonoSmall,
            )
        }
