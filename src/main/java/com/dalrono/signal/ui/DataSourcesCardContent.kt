/*
 * Supplies the data-sources and attribution card body as a ColumnScope composable lambda that
 * renders one Text.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The two paragraphs are joined into one string, with the embedded double newline making a blank
 * line between them. They are drawn in a single Text with the shared MonoBody style, so the whole
 * block wraps as one piece.
 */
val dataSourcesCardContent: @Composable ColumnScope.() -> Unit = {
            Text(
                "IEEE Registration Authority public registries MA-L (oui.csv), MA-M (mam.csv), MA-S (oui36.csv), bundled at build time. BLE company IDs: Bluetooth SIG assigned numbers (subset). Nearby scanner feeds: a hand-maintained list of public listen/system/directory pages (Broadcastify, OpenMHz); EzRadar only opens them in the browser or your scanner app.\n\n" +
                    "Map data: © OpenStreetMap contributors, ODbL 1.0 (openstreetmap.org/copyright) — California basemap and the nationwide community-reported ALPR layer (v0.17; much of it mapped by DeFlock, deflock.me, volunteers). Community ALPR pins are what people have mapped: unverified, incomplete, never \"Detected\", and not a list of every Flock camera (none is public). State outlines: US Census Bureau (public domain). Full per-layer sources, dates and licences: Map → Layers → Sources.",
                style = com.dalrono.signal.ui.MonoBody,
            )
        }
