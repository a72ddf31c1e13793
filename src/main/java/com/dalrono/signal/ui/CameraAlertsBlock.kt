/*
 * Draws the camera alerts section as a fixed sequence of six category rows between two grey notes.
 * The class only holds caller-supplied data and two mutable states. Every row writes the group it
 * was given into toneFor when a tone is picked. Only the two OpenStreetMap rows also write their
 * group into confirmCommunity.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.alerts.AlertSettings
import com.dalrono.signal.map.CamGroup

/**
 * Body of the camera "ALERTS" section: an explanatory note, one [CatRow] per camera group and a
 * closing note. Tone picks go to [toneFor]; community groups also route through [confirmCommunity].
 */
internal class CameraAlertsBlock(
    private val asOf: Map<String, String>,
    private val settings: AlertSettings,
    private val counts: Map<CamGroup, Int>,
    private val actions: AlertActions,
    private val toneFor: MutableState<CamGroup?>,
    private val confirmCommunity: MutableState<CamGroup?>,
) {
    /**
     * As a ColumnScope extension, this must be called from inside a Column, so the notes and rows
     * stack vertically in the order written here.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            "These switches only control alerts. Map layer switches only control what's drawn.",
            color = Tac.gray,
            fontSize = 11.sp,
        )
        // Arguments are positional and must follow CatRow's parameter order. If asOf has no
        // "ladot" key, the subtitle reads "LA as of ?". The same settings, counts and actions
        // objects are shared by every row.
        CatRow(
            CamGroup.LADOT_LIVE,
            "Speed cameras · operating (LADOT Warning Live, SF, Oakland, Long Beach)",
            "official city lists, LA as of ${asOf["ladot"] ?: "?"}",
            settings,
            counts,
            actions,
            { toneFor.value = it },
        )
        CatRow(
            CamGroup.LADOT_BUILD,
            "Speed camera sites · not yet operating (LADOT Under Construction, San Jose, Glendale, Malibu)",
            "official, NOT listed as operating · default off",
            settings,
            counts,
            actions,
            { toneFor.value = it },
        )
        CatRow(
            CamGroup.RED_LIGHT,
            "Red-light cameras · official city lists",
            "SF, Culver City, Elk Grove, Citrus Heights · default off",
            settings,
            counts,
            actions,
            { toneFor.value = it },
        )
        // The extra trailing lambda routes this group into confirmCommunity as well. Rows without
        // it never touch that state.
        CatRow(
            CamGroup.OSM_FLOCK,
            "Community-reported ALPR · Flock-tagged",
            "OpenStreetMap, ${asOf["osm"] ?: "?"} · unverified · opt-in",
            settings,
            counts,
            actions,
            { toneFor.value = it },
            { confirmCommunity.value = it },
        )
        // Unlike the Flock row, this subtitle shows no asOf date.
        CatRow(
            CamGroup.OSM_OTHER,
            "Community-reported ALPR · other/untagged",
            "OpenStreetMap · unverified · opt-in",
            settings,
            counts,
            actions,
            { toneFor.value = it },
            { confirmCommunity.value = it },
        )
        CatRow(
            CamGroup.CALTRANS,
            "Caltrans highway traffic CCTV",
            "state traffic cameras, not enforcement · default off",
            settings,
            counts,
            actions,
            { toneFor.value = it },
        )
        // The 6.dp top padding separates this closing note from the last row.
        Text(
            "No official City of LA general CCTV list or official Flock location list exists, so there's no alert for those.",
            color = Tac.gray,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
