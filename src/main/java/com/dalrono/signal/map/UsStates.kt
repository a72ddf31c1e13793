/*
 * Turns the bundled binary of U.S. state boundaries into UsStateShape objects, caches them, and
 * draws them on a Compose DrawScope with zoom-dependent detail and labels. decode parses the
 * bytes, load caches the result once per process, and preload can install the list directly. The
 * drawing code only reads the cache through loaded(), so load or preload must have run first;
 * until then it draws the regional outlines instead. Module-level Paint objects are shared across
 * draw calls, which change their text size and stroke width on each frame. alprByState groups
 * camera pins by state and feeds both the chip and the dialog.
 */
package com.dalrono.signal.map

import android.content.Context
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.ui.MonoSmall
import com.dalrono.signal.ui.Tac
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/** Loads the bundled U.S. states map (assets/us_states.bin). Cached after first load. */
object UsStates {
    /**
     * Volatile so the lock-free reads in load's fast path and in loaded() see a list written
     * inside the synchronized block or by preload.
     */
    @Volatile
    private var cache: List<UsStateShape>? = null

    /** Parse the binary asset into US states (little-endian).
     *
     *  Format ("USST1" magic):
     *    magic(5) count(u16) then per state:
     *      abbrLen(u8) abbr nameLen(u8) name labelLonE5(i32) labelLatE5(i32)
     *      then two geometries (fine, then coarse), each:  ringCount(u16)
     *        per ring: pointCount(i32) then pointCount x (lon e5 i32, lat e5 i32)
     *  Ring coordinates are projected to world coordinates via Mercator. */
    fun decode(bytes: ByteArray): List<UsStateShape> {
        // The byte order has to be set before the first multi-byte read, or every count and
        // coordinate comes out byte-swapped.
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(5)
        buf.get(magic)
        require(magic.toString(Charsets.UTF_8) == "USST1") { "not a us_states.bin" }
        // getShort is signed, so masking with 0xFFFF turns a raw -1 into 65535 and keeps counts in
        // 0..65535.
        val nStates = buf.short.toInt() and 0xFFFF
        val out = ArrayList<UsStateShape>(nStates)
        for (s in 0 until nStates) {
            // Both local readers advance the shared buffer position, so how many times they are
            // called and in what order must match the file layout exactly.
            fun str(): String {
                // The length byte is masked to 0..255 so names longer than 127 bytes do not become
                // negative lengths.
                val n = buf.get().toInt() and 0xFF
                val b = ByteArray(n); buf.get(b); return b.toString(Charsets.UTF_8)
            }
            fun rings(): List<DoubleArray> {
                val rc = buf.short.toInt() and 0xFFFF
                val rl = ArrayList<DoubleArray>(rc)
                for (r in 0 until rc) {
                    val pc = buf.int
                    // Each ring holds x,y pairs interleaved, so pointCount points take pointCount
                    // * 2 doubles.
                    val lonLat = DoubleArray(pc * 2)
                    for (i in 0 until pc) {
                        // Fixed-point degrees: -11824370 / 100000.0 gives -118.2437. Longitude is
                        // read before latitude, matching the per-point order in the format.
                        lonLat[i * 2] = Mercator.x(buf.int / 100_000.0)
                        lonLat[i * 2 + 1] = Mercator.y(buf.int / 100_000.0)
                    }
                    rl.add(lonLat)
                }
                return rl
            }
            val abbr = str()
            val name = str()
            // The label anchor stays in degrees; drawNationalOutlines projects it when it draws.
            val lon = buf.int / 100_000.0
            val lat = buf.int / 100_000.0
            // Kotlin evaluates arguments left to right, so the first rings() call reads the fine
            // geometry and the second reads the coarse one, as the format orders them.
            out.add(UsStateShape(abbr, name, lon, lat, rings(), rings()))
        }
        return out
    }

    /** Lazy, cached load of the bundled asset. Empty list on any failure. */
    fun load(ctx: Context): List<UsStateShape> {
        // Fast path: once a list is cached, no lock is taken.
        cache?.let { return it }
        return synchronized(this) {
            // Checking again under the lock makes threads that waited reuse the list the first one
            // decoded instead of decoding again.
            cache?.let { return it }
            // Any exception, such as a missing asset, a short buffer or a failed magic check,
            // becomes an empty list. That empty list is cached too, so later calls do not retry.
            val loaded = runCatching {
                decode(ctx.assets.open("us_states.bin").use { it.readBytes() })
            }.getOrDefault(emptyList())
            cache = loaded
            loaded
        }
    }

    /** Install an already-decoded list as the cache. */
    fun preload(shapes: List<UsStateShape>) {
        // Replaces the cache without taking the lock; later load and loaded calls return these
        // shapes.
        cache = shapes
    }

    /** The currently cached shapes without triggering a load, or empty if not yet loaded. */
    fun loaded(): List<UsStateShape> = cache ?: emptyList()

    /** The state's box for an abbr, or null if unknown. */
    fun box(ctx: Context, abbr: String): WorldBox? =
        load(ctx).firstOrNull { it.abbr == abbr }?.box
}

/**
 * Created on first use and shared by every draw, which sets its textSize each time.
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
    // Reads the cache without loading, so drawing never does asset I/O.
    val list = UsStates.loaded()
    if (list.isEmpty()) {
        drawWestOutlines(v, density)
        return
    }
    val box = v.visible(0f)
    // Simplified rings below zoom 6, full vertices from there on.
    val coarse = v.zoom < 6.0
    for (st in list) {
        // Culling uses the box built from the fine rings, even when the coarse rings are drawn.
        if (!st.box.intersects(box)) continue
        for (poly in if (coarse) st.coarse else st.fine) {
            val path = Path()
            var i = 0
            // The i + 1 check skips a trailing unpaired value, so an odd-length ring cannot read
            // past its end.
            while (i + 1 < poly.size) {
                val sx = v.toScreenX(poly[i])
                val sy = v.toScreenY(poly[i + 1])
                if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                i += 2
            }
            // Closing joins the last vertex back to the first, so each ring draws as a closed
            // outline.
            path.close()
            drawPath(path, Color(0xFF3E5A4C), style = Stroke(1.2f * density))
        }
    }
    // State labels appear only below zoom 7.5. From there on, city dots and names take their
    // place. For example, zoom 5 draws coarse rings with full state names, and zoom 4 draws
    // abbreviations.
    if (v.zoom < 7.5) {
        val cv = drawContext.canvas.nativeCanvas
        // Sizes are set on each draw because the shared paints may have been sized for another
        // density.
        stPaint.textSize = 10f * density
        stHalo.textSize = stPaint.textSize
        stHalo.strokeWidth = 3f * density
        for (st in list) {
            val cx = Mercator.x(st.labelLon); val cy = Mercator.y(st.labelLat)
            if (!box.contains(cx, cy)) continue
            // Abbreviations when zoomed out, full names closer in.
            val label = if (v.zoom < 4.5) st.abbr else st.name
            // The stroked halo goes first so the filled text lands on top of it.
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
    // Each IntArray holds the total pin count at index 0 and the Flock-tagged count at index 1.
    val m = HashMap<String, IntArray>()
    for (c in cams.points) {
        if (c.layer != CamLayer.OSM_ALPR) continue
        val e = m.getOrPut(c.state.ifEmpty { "CA" }) { IntArray(2) }
        e[0]++
        if (c.flockTagged) e[1]++
    }
    // Sorted by full state name, falling back to the key itself when STATE_NAMES has no entry.
    return m.entries.map { Triple(it.key, it.value[0], it.value[1]) }
        .sortedBy { CameraData.STATE_NAMES[it.first] ?: it.first }
}

@Composable
internal fun AlprStatesChip(cams: CameraData, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Recomputed only when cams changes, not on every recomposition.
    val states = remember(cams) { alprByState(cams).size }
    // The first 10 characters of the OSM layer's asOf, or "?" when that layer or its date is
    // missing.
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
    // Sums the pin column across all states for the headline figure.
    val total = states.sumOf { it.second }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Close") } },
        title = { Text("Community ALPR observations") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The amber banner is drawn only when a label is passed.
                if (sampleLabel != null) Text(sampleLabel,
                    modifier = Modifier.background(Tac.amber).padding(4.dp),
                    style = MonoSmall.copy(color = Tac.bg, fontSize = 11.sp))
                // The "%,d" format groups thousands for the default locale, so 12345 shows as
                // 12,345.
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
                // One clickable row per state, in the name order from alprByState.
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
                    // Fixed widths line up the pin and Flock columns across rows, whatever the
                    // length of the name.
                    Text("%,d".format(n), color = Color(0xFFB57BFF), fontSize = 13.sp,
                        modifier = Modifier.width(72.dp))
                    Text("%,d".format(flock), style = MonoSmall,
                        modifier = Modifier.width(64.dp))
                }
            }
        },
    )
}

/**
 * Map labels only: major city names with anchor dots, no state borders.
 */
internal fun androidx.compose.ui.graphics.drawscope.DrawScope.drawWestOutlinesCitiesOnly(
    v: Viewport,
    density: Float,
) {
    // No margin, so a city just off screen is skipped even if its label would reach into view.
    val padded = v.visible(0f)
    // This is the shared outlinePaint, not a copy, so the sizes set here also apply in
    // drawWestOutlines.
    val labelPaint = outlinePaint
    labelPaint.textSize = 11f * density
    val haloPaint = outlineHalo
    haloPaint.textSize = 11f * density
    haloPaint.strokeWidth = 3f * density

    // Local helper that culls a city against the visible box, then draws the dot, the halo and the
    // text 5 dp above the dot.
    fun label(name: String, lat: Double, lon: Double) {
        val px = Mercator.x(lon)
        val py = Mercator.y(lat)
        if (!padded.contains(px, py)) return
        val sx = v.toScreenX(px)
        val sy = v.toScreenY(py)
        drawCircle(Color(0xFF8FA89A), 2.2f * density, Offset(sx, sy))
        drawContext.canvas.nativeCanvas.drawText(name, sx, sy - 5f * density, haloPaint)
        drawContext.canvas.nativeCanvas.drawText(name, sx, sy - 5f * density, labelPaint)
    }

    // The three city lists are drawn in this order, so where labels overlap, later ones paint over
    // earlier ones.
    for ((name, lat, lon) in WestOutlines.cities) label(name, lat, lon)
    for ((name, lat, lon) in EastOutlines.cities) label(name, lat, lon)
    for ((name, lat, lon) in MidwestOutlines.cities) label(name, lat, lon)
}

/**
 * Built eagerly, unlike stPaint. It is shared by both regional drawing functions.
 */
private val outlinePaint = android.graphics.Paint().apply {
    isAntiAlias = true
    color = 0xFF8FA89A.toInt()
    textAlign = android.graphics.Paint.Align.CENTER
}

private val outlineHalo = android.graphics.Paint().apply {
    isAntiAlias = true
    color = 0xE0070B09.toInt()
    textAlign = android.graphics.Paint.Align.CENTER
    style = android.graphics.Paint.Style.STROKE
}

/**
 * Draws the out-of-state context: faint state borders and a handful of
 * labeled city anchor dots, so you can tell which state you're looking at.
 */
internal fun androidx.compose.ui.graphics.drawscope.DrawScope.drawWestOutlines(
    v: Viewport,
    density: Float,
) {
    val padded = v.visible(0f)
    val borderPaint = Stroke(width = 1.4f * density)
    // The three regions' state lists are joined anew on each call, and the state names are ignored
    // below.
    val outlines = WestOutlines.states + EastOutlines.states + MidwestOutlines.states

    for ((_, rings) in outlines) {
        for (ring in rings) {
            val path = Path()
            var i = 0
            while (i + 1 < ring.size) {
                // These rings are in degrees and are projected vertex by vertex here, unlike
                // UsStateShape rings, which decode has already projected.
                val sx = v.toScreenX(Mercator.x(ring[i]))
                val sy = v.toScreenY(Mercator.y(ring[i + 1]))
                if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                i += 2
            }
            // Rings are drawn as given, without close(), and without checking them against the
            // visible box.
            drawPath(path, color = Color(0xFF3E5A4C), style = borderPaint)
        }
    }

    // Sized on each call, like the other shared paints, because density can differ between calls.
    outlinePaint.textSize = 11f * density
    outlineHalo.textSize = 11f * density
    outlineHalo.strokeWidth = 3f * density
    val cities = WestOutlines.cities + EastOutlines.cities + MidwestOutlines.cities
    for ((name, lat, lon) in cities) {
        val px = Mercator.x(lon)
        val py = Mercator.y(lat)
        if (!padded.contains(px, py)) continue
        val sx = v.toScreenX(px)
        val sy = v.toScreenY(py)
        drawCircle(Color(0xFF8FA89A), 2.2f * density, Offset(sx, sy))
        drawContext.canvas.nativeCanvas.drawText(name, sx, sy - 5f * density, outlineHalo)
        drawContext.canvas.nativeCanvas.drawText(name, sx, sy - 5f * density, outlinePaint)
    }
}
