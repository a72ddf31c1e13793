/*
 * Renders one tappable row of a lazy list of camera points: a small coloured dot for the point's
 * group beside its title and subtitle, each cut to one line with an ellipsis. Tapping clears the
 * shared choices state, then passes the point to openPoint along with the online prefs and the
 * live and selected states.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.ui.MonoSmall

@Composable
internal fun LazyItemScope.CameraPointItem(
    items: List<CameraPoint>, online: OnlinePrefs,
    choices: MutableState<List<CameraPoint>?>, livePoint: MutableState<CameraPoint?>,
    selected: MutableState<CameraPoint?>,
    index: Int
) {
    // The element is read by position, so index must lie within items or this throws.
    val it = items[index]
    Row(modifier = Modifier.fillMaxWidth().clickable {
        // Zavře nabídku blízkých bodů a otevře vybraný bod.
        choices.value = null; openPoint(online, livePoint, selected, it)
    }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 10 dp box with a 5 dp corner radius is drawn as a circle, filled with the colour that
        // color returns for the point's group.
        Box(Modifier.size(10.dp).background(color(it.group), RoundedCornerShape(5.dp)))
        Column(Modifier.padding(start = 8.dp)) {
            Text(it.title, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(it.subtitle, style = MonoSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
