/*
 * Lazy-list item that shows the place-baseline section: a status line, details of the matched
 * place, preference chips and a fixed explainer. It reads the intel snapshot's current place and
 * the prefs baseline flag, and hands prefs and actions on to ChipsContent for the chips.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrono.signal.intel.IntelSnapshot
import com.dalrono.signal.scan.IntelPrefs

internal class PlaceBaselineItem(
    private val intel: IntelSnapshot,
    private val prefs: IntelPrefs,
    private val actions: IntelActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section("PLACE BASELINE")
        val p = intel.place
        // When learning is off, that message wins; with learning on, a missing place result shows
        // the waiting message, otherwise its summary.
        Text(
            if (!prefs.baselineOn) "Baseline learning is off."
            else p?.summary ?: "Waiting for the first one-minute window while scanning.",
            style = MonoBody.copy(fontSize = 13.sp),
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        // Details appear only when a place is matched; the new-here counts are appended only once
        // the place is learned, e.g. a learned place with 2 new APs and 5 missing adds "new here:
        // 2 … usual APs not heard: 5".
        p?.place?.let { pl ->
            Text(
                "Place #${pl.id} · ${p.anchorsHere} fixed access points" +
                    (if (p.usingCell) " · coarse ~1 km cell" else " · Wi-Fi fingerprint only") +
                    (if (p.learned) " · new here: ${p.newHere} (+${p.newRandomHere} randomized, not flagged) · usual APs not heard: ${p.missing.size}" else "") +
                    " · ${intel.placesCount} places known",
                style = MonoSmall, modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
        FlowRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChipsContent(prefs, actions)
        }
        Text(
            "A place is a set of fixed Wi-Fi access points, plus a ~1 km grid cell from the phone's last known location if allowed (no new permission, no location history). Flags start after 60 min or 3 visits. Randomized addresses aren't flagged as new because they rotate. Mark your own gear as Mine.",
            style = MonoSmall.copy(fontSize = 10.sp),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
        )
    }
}
