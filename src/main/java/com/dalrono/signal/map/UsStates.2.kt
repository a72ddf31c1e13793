package com.dalrono.signal.map

import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.ui.Tac
import com.dalrono.signal.ui.MonoSmall

/**
 * Shared across frames, so the text size is set again on every draw.
 */
private val stPaint by lazy {
    Paint().apply {
        isAntiAlias = true; color = 0xFF8FA89A.toInt(); textAlign = Paint.Align.CENTER
    }
}
private val stHalo by lazy {
    Paint().apply {
        isAntiAlias = true; color = 0xE0070B09.toInt()
        textAlign = Paint.Align.CENTER; style = Paint.Style.STROKE
    }
}

/**
 * State outlines and labels; falls back to the west outlines when no state
 * shapes are loaded.
 */
fun DrawScope.drawNationalOutlines(v: Viewport, density: Float) {
    val list = UsStates.loaded()
    if (list.isEmpty()) {
        drawWestOutlines(v, density)
        return
    }
    val box = v.visible(0f)
    // Simplified rings below zoom 6, full vertices from there on.
    val coarse = v.zoom < 6.0
    for (st in list) {
        // Skips whole states whose bounds miss the visible area before any path is built.
        if (!st.box.intersects(box)) continue
        for (poly in if (coarse) st.coarse else st.fine) {
            // Each ring gets its own path so separate islands and parts are not joined by stray
            // lines.
            val path = Path()
            var i = 0
            // Poly is a flat x,y array; an odd trailing value is ignored, and a ring with fewer
            // than two values yields an empty path.
            while (i + 1 < poly.size) {
                val sx = v.toScreenX(poly[i])
                val sy = v.toScreenY(poly[i + 1])
                if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                i += 2
            }
            path.close()
            drawPath(path, Color(0xFF3E5A4C), style = Stroke(1.2f * density))
        }
    }
    // Labels stop at zoom 7.5; past that, only the city-only pass runs.
    if (v.zoom < 7.5) {
        val cv = drawContext.canvas.nativeCanvas
        stPaint.textSize = 10f * density
        // The halo must share the fill's text size, or its stroke would not line up under the
        // glyphs.
        stHalo.textSize = stPaint.textSize
        stHalo.strokeWidth = 3f * density
        for (st in list) {
            val cx = Mercator.x(st.labelLon); val cy = Mercator.y(st.labelLat)
            // The label point is projected first because the box is in projected units, like the
            // ring vertices.
            if (!box.contains(cx, cy)) continue
            // Abbreviations when zoomed out, full names closer in.
            val label = if (v.zoom < 4.5) st.abbr else st.name
            // The halo is a thicker stroke drawn first so the fill on top stays readable over
            // outlines.
            cv.drawText(label, v.toScreenX(cx), v.toScreenY(cy), stHalo)
            cv.drawText(label, v.toScreenX(cx), v.toScreenY(cy), stPaint)
        }
    } else drawWestOutlinesCitiesOnly(v, density)
}

/**
 * Community ALPR pins per state as (state, pins, Flock-tagged), sorted by
 * state name. Pins without a state are counted under "CA".
 */
internal fun alprByState(cams: CameraData): List<Triple<String, Int, Int>> {
    val m = HashMap<String, IntArray>()
    for (c in cams.points) {
        if (c.layer != CamLayer.OSM_ALPR) continue
        // IntArray slot 0 counts all pins and slot 1 counts Flock-tagged ones; an empty state is
        // folded into "CA".
        val e = m.getOrPut(c.state.ifEmpty { "CA" }) { IntArray(2) }
        e[0]++
        if (c.flockTagged) e[1]++
    }
    return m.entries.map { Triple(it.key, it.value[0], it.value[1]) }
        .sortedBy { CameraData.STATE_NAMES[it.first] ?: it.first }
}

@Composable
internal fun AlprStatesChip(cams: CameraData, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Recounted only when cams changes, not on every recomposition.
    val states = remember(cams) { alprByState(cams).size }
    // Keeps the first 10 characters of the osm layer's asOf, or "?" when that layer is missing.
    val asOf = cams.layers["osm"]?.asOf?.take(10) ?: "?"
    Text(
        "COMMUNITY ALPR · $states states · as of $asOf · jump to state ▸",
        modifier = modifier
            .background(Tac.bg.copy(alpha = 0.88f), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp)
            .semantics { contentDescription = "Community ALPR by state" },
        style = MonoSmall.copy(color = Tac.text, fontSize = 10.sp),
    )
}

/**
 * Per-state list of community ALPR pins. `sampleLabel`, when set, is shown
 * as a banner above the list; tapping a row passes its state to `onPick`.
 */
@Composable
internal fun AlprStatesDialog(cams: CameraData, onDismiss: () -> Unit,
                              sampleLabel: String? = null,
                              onPick: (String) -> Unit) {
    val states = remember(cams) { alprByState(cams) }
    // Sums all pins, not only the Flock-tagged ones.
    val total = states.sumOf { it.second }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Close") } },
        title = { Text("Community ALPR observations") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (sampleLabel != null) Text(sampleLabel,
                    modifier = Modifier.background(Tac.amber).padding(4.dp),
                    style = MonoSmall.copy(color = Tac.bg, fontSize = 11.sp))
                Text(
                    "${"%,d".format(total)} pins people have mapped in OpenStreetMap " +
                        "(much of it via DeFlock), as of " +
                        "${cams.layers["osm"]?.asOf?.take(10) ?: "?"}. Not official, " +
                        "unverified, never \"Detected\", and not every Flock " +
                        "camera — no public list exists. A low count can just mean " +
                        "less mapping.",
                    style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp))
                Spacer(Modifier.height(6.dp))
                Text("State · pins · Flock-tagged. Tap to go there.",
                    style = MonoSmall.copy(fontSize = 10.sp))
                HorizontalDivider(Modifier.padding(vertical = 4.dp),
                    color = Tac.grid)
                for ((st, n, flock) in states) Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onPick(st) }
                        .padding(vertical = 6.dp)
                        .semantics { contentDescription =
                            "${CameraData.STATE_NAMES[st] ?: st}: $n pins" },
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Height follows the name wrap; the numbers align to
                    // its first line.
                    Text(CameraData.STATE_NAMES[st] ?: st, color = Tac.text,
                        fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Fixed widths keep the number columns aligned across rows.
                    Text("%,d".format(n), color = Color(0xFFB57BFF), fontSize = 13.sp,
                        modifier = Modifier.width(72.dp))
                    Text("%,d".format(flock), style = MonoSmall,
                        modifier = Modifier.width(64.dp))
                }
            }
        },
    )
}
