/*
 * Lays out the radar screen inside a BoxWithConstraints and picks a landscape or portrait
 * arrangement by comparing the available width and height. Every value and callback is held as a
 * constructor field. The invoke extension builds status text, RadarDisc, FilterBar and RadarInfo
 * from those fields, so showing new values needs a new instance. Taps on the disc go out through
 * onSelect. Lists passed to onChoose are written into the caller-owned choices state.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrono.signal.data.RssiSample
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.ScanAlerts

/**
 * Radar ekranının BoxWithConstraints içeriği; yakalanan değerler
 * constructor field'i, gövde [invoke].
 */
class RadarScreenBoxContent(
    private val status: String,
    private val live: List<DeviceView>,
    private val now: Long,
    private val sweep: Float,
    private val compass: CompassReading?,
    private val follow: Set<String>,
    private val filter: ViewFilter,
    private val onSelect: (DeviceView) -> Unit,
    private val choices: MutableState<List<DeviceView>>,
    private val base: List<DeviceView>,
    private val devices: List<DeviceView>,
    private val onFilter: (ViewFilter) -> Unit,
    private val onFollow: (Set<String>) -> Unit,
    private val alerts: ScanAlerts,
    private val recent: Map<String, List<RssiSample>>,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // The comparison is strict, so a square box takes the portrait branch.
        if (maxWidth > maxHeight) {
            // YATAY: solda disk, sağda filtre + bilgi. //
            // LANDSCAPE: disc on the left, filters + info on the right.
            val discSize = minOf(maxHeight - 48.dp, maxWidth * 0.55f)
            // Worked example: in an 800×400 dp box, discSize = min(400 − 48, 800 × 0.55) =
            // min(352, 440) = 352 dp.
            Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
                // The column is 24 dp wider than the disc, matching the 12 dp horizontal padding
                // on each side of the status text.
                Column(Modifier.width(discSize + 24.dp)) {
                    Text(
                        text = status,
                        style = MonoSmall,
                        maxLines = 1,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                    )
                    // The disc receives filter.followedOnly rather than the whole filter, so any
                    // other filter settings reach it only through the live list.
                    RadarDisc(
                        live, now, sweep, compass, discSize,
                        follow, filter.followedOnly, { onSelect(it) },
                        onChoose = { choices.value = it },
                    )
                }
                // fillMaxSize here takes the width left over after the fixed-width disc column.
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(4.dp))
                    // live.size is passed separately from the base and devices lists, giving the
                    // bar the count of devices currently shown.
                    FilterBar(base, devices, live.size, now, filter, follow, onFilter, onFollow, alerts = alerts)
                    RadarInfo(live, now, onSelect, follow, onFollow, recent, alerts)
                }
            }
        } else {
            // DİK: üstte durum + filtre, ortada disk, altta bilgi;
            // disk en çok yüksekliğin %52'si. // PORTRAIT: status +
            // filters on top, disc centered, info below; disc at
            // most 52% of the height.
            val discSize = minOf(maxWidth - 24.dp, maxHeight * 0.52f)
            // Worked example: in a 400×900 dp box, discSize = min(400 − 24, 900 × 0.52) = min(376,
            // 468) = 376 dp, so width limits the disc.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Two lines are allowed here, against one in landscape.
                Text(
                    text = status,
                    style = MonoSmall,
                    maxLines = 2,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
                FilterBar(base, devices, live.size, now, filter, follow, onFilter, onFollow, alerts = alerts)
                // Disk yatayda ortalı. // Disc centered horizontally.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    RadarDisc(
                        live, now, sweep, compass, discSize,
                        follow, filter.followedOnly, { onSelect(it) },
                        onChoose = { choices.value = it },
                    )
                }
                // RadarInfo comes last and gets whatever height the status, filter bar and disc
                // leave.
                RadarInfo(live, now, onSelect, follow, onFollow, recent, alerts)
            }
        }
    }
}
