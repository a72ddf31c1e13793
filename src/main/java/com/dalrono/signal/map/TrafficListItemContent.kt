/*
 * Draws one row of a lazy traffic list from a list of item and distance pairs chosen by index. The
 * invoke operator reads the pair at index i, lays out a colored swatch beside a text column, and
 * sends the item to onPick when the row is tapped. The now value is fixed per instance, so all
 * rows drawn by one instance measure their report time against the same moment.
 */
package com.dalrono.signal.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.online.TrafficItem
import com.dalrono.signal.online.TrafficSource
import com.dalrono.signal.ui.MonoSmall

/**
 * One row of the traffic list dialog: a kind swatch, the title, the location
 * and a line with the distance and the report time. Tapping the row picks the item.
 */
class TrafficListItemContent(
    private val items: List<Pair<TrafficItem, Double?>>,
    private val onPick: (TrafficItem) -> Unit,
    private val now: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws; dist may be null, which the
        // footer line handles.
        val (item, dist) = items[i]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onPick(item) }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The swatch is a fixed 10 dp square, so it keeps its size whatever the length of the
            // text beside it.
            Box(
                Modifier
                    .size(10.dp)
                    .background(color(item.kind), RoundedCornerShape(2.dp)))
            // weight(1f) gives this column the width left after the swatch, so long text
            // ellipsizes instead of widening the row.
            Column(Modifier.padding(start = 8.dp).weight(1f)) {
                Text(
                    "${item.kind.label} · ${item.title}",
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    item.location,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MonoSmall.copy(fontSize = 10.sp),
                )
                // Report time, or a note when the item carries none.
                val ago = item.timeMs?.let {
                    // Only LANES items get the "since " prefix; items from other sources show the
                    // time text alone.
                    val verb = if (item.source == TrafficSource.LANES) "since " else ""
                    verb + whenText(it, now)
                } ?: "time not given"
                // The distance is taken as meters and divided by 1609.344 to get miles, so 4023
                // shows as "2.5 mi"; a null distance prints "no position".
                Text(
                    "${dist?.let { "%.1f mi".format(it / 1609.344) } ?: "no position"} · $ago",
                    style = MonoSmall.copy(fontSize = 9.sp),
                )
            }
        }
    }
}
