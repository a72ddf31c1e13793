/*
 * StreetLabels turns named road segments into joined label lines, then chooses screen positions
 * for street-name labels along them. prepare groups segments by name, stitches those whose
 * endpoints match into one polyline carrying the lowest kind and a bounding box, and attaches a
 * shortened text from display. layout keeps lines allowed at the current zoom whose box meets the
 * viewport, ranks them, and tries offsets along each one. It drops candidates that are off screen,
 * bend too much, repeat a name too closely or overlap rectangles in the caller's taken list, and
 * it adds each accepted box to that list.
 */
package com.dalrono.signal.map

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object StreetLabels {

    /**
     * Lowercase road-type words mapped to abbreviations; only the last word of a name is looked up
     * here.
     */
    private val suffix = mapOf(
        "street" to "St", "avenue" to "Ave", "boulevard" to "Blvd", "drive" to "Dr",
        "road" to "Rd", "lane" to "Ln", "place" to "Pl", "court" to "Ct", "parkway" to "Pkwy",
        "highway" to "Hwy", "terrace" to "Ter", "circle" to "Cir", "expressway" to "Expy",
        "freeway" to "Fwy", "square" to "Sq", "trail" to "Trl"
    )
    /**
     * Direction words; only the first word of a name is looked up here.
     */
    private val dirs = mapOf("north" to "N", "south" to "S", "east" to "E", "west" to "W")

    /** Short display form of a road name. */
    fun display(name: String): String {
        // Only the first of semicolon-separated names is kept, so "Main Street;Route 9" becomes
        // "Main Street".
        val n0 = name.split(";").first().trim()
        // Route designations like "US 101" or "I 5A" become "US-101" or "I-5A" and skip the word
        // rules below.
        Regex("""^(I|US|CA|SR)\s+(\d+[A-Z]?)$""").find(n0)?.let { m ->
            val pfx = m.groupValues[1]; val num = m.groupValues[2]
            return "$pfx-$num"
        }
        val w = n0.split(" ").filter { it.isNotEmpty() }.toMutableList()
        // The last word is abbreviated only with two or more words, so a lone "Street" stays
        // unchanged.
        if (w.size >= 2) suffix[w.last().lowercase()]?.let { w[w.size - 1] = it }
        // One word, or two words ending in a suffix abbreviation, returns without direction
        // abbreviation: "North Street" gives "North St", while "North Main" gives "N Main". An
        // empty name yields an empty string here.
        if (w.size < 3 && (w.size != 2 || w[1] in suffix.values)) return w.joinToString(" ")
        dirs[w.first().lowercase()]?.let { w[0] = it }
        return w.joinToString(" ")
    }

    /** Joins same-named segments that share endpoints into continuous lines;
     *  a joined line takes the lowest kind of its segments. */
    internal fun prepare(src: List<Triple<Int, String, DoubleArray>>): List<LabelLine> {
        val out = ArrayList<LabelLine>()
        // Drops unnamed segments, kinds whose minZoom is 99, and arrays with fewer than two x,y
        // points.
        src.filter { it.second.isNotEmpty() && minZoom(it.first) < 99.0 && it.third.size >= 4 }
            .groupBy { it.second }.forEach { (name, group) ->
            val segs = group.toList()
            // Endpoint index keyed by the coordinate bits.
            fun key(x: Double, y: Double) =
                x.toBits() * 31 xor y.toBits()
            // Each segment index is listed under the key of its first point and under the key of
            // its last point.
            val at = HashMap<Long, MutableList<Int>>()
            segs.forEachIndexed { i, (_, _, p) ->
                at.getOrPut(key(p[0], p[1])) { ArrayList() }.add(i)
                at.getOrPut(key(p[p.size - 2], p[p.size - 1])) { ArrayList() }.add(i)
            }
            // Marks consumed segments so each segment ends up in at most one output line.
            val used = BooleanArray(segs.size)
            for (seed in segs.indices) {
                if (used[seed]) continue
                used[seed] = true
                // Flat x,y values; the deque lets the line grow at both ends.
                val line = ArrayDeque<Double>()
                segs[seed].third.forEach { line.addLast(it) }
                var kind = segs[seed].first
                // Extend forwards (tail) until no unused continuation exists.
                while (true) {
                    val tx = line[line.size - 2]; val ty = line[line.size - 1]
                    val next = at[key(tx, ty)]?.firstOrNull { !used[it] } ?: break
                    used[next] = true
                    val p = segs[next].third
                    kind = minOf(kind, segs[next].first)
                    // A continuation starting at the tail appends its points after the first.
                    // Otherwise it is walked backwards from its second-to-last point, so a
                    // six-value segment adds its points 1 then 0 and its shared end point is not
                    // repeated.
                    if (p[0] == tx && p[1] == ty) {
                        for (i in 2 until p.size step 2) { line.addLast(p[i]); line.addLast(p[i + 1]) }
                    } else { // attaches at its tail — append reversed
                        for (i in p.size - 4 downTo 0 step 2) { line.addLast(p[i]); line.addLast(p[i + 1]) }
                    }
                }
                // Extend backwards (head) symmetrically.
                while (true) {
                    val hx = line[0]; val hy = line[1]
                    val next = at[key(hx, hy)]?.firstOrNull { !used[it] } ?: break
                    used[next] = true
                    val p = segs[next].third
                    kind = minOf(kind, segs[next].first)
                    // addFirst y before x keeps each pair in x,y order once it sits at the front.
                    if (p[p.size - 2] == hx && p[p.size - 1] == hy) {
                        // its tail meets our head: extend backwards from its second-to-last
                        for (i in p.size - 4 downTo 0 step 2) { line.addFirst(p[i + 1]); line.addFirst(p[i]) }
                    } else { // its head meets our head — prepend reversed
                        for (i in 2 until p.size step 2) { line.addFirst(p[i + 1]); line.addFirst(p[i]) }
                    }
                }
                val pts = line.toDoubleArray()
                var minX = 9.0; var minY = 9.0; var maxX = -9.0; var maxY = -9.0
                // Even indices are x and odd indices are y.
                for (i in pts.indices step 2) {
                    minX = min(minX, pts[i]); maxX = max(maxX, pts[i])
                    minY = min(minY, pts[i + 1]); maxY = max(maxY, pts[i + 1])
                }
                out.add(LabelLine(kind, name, display(name), pts, WorldBox(minX, minY, maxX, maxY)))
            }
        }
        return out
    }

    // ---- placement ----

    private fun at(l: LabelLine, t: Double): Pair<Double, Double> {
        // A missing t gives -(insertion)-1, so -i-2 is the segment before t: with cum [0,5,12] and
        // t=7 the search returns -3 and i becomes 1, giving f=(7-5)/7.
        var i = l.cum.binarySearch(t); if (i < 0) i = -i - 2
        // After clamping, t outside the line gives f below 0 or above 1 and extrapolates along the
        // first or last segment.
        i = i.coerceIn(0, l.cum.size - 2)
        val span = l.cum[i + 1] - l.cum[i]
        // Zero-length spans return the segment start.
        val f = if (span <= 0.0) 0.0 else (t - l.cum[i]) / span
        return Pair(
            l.pts[i * 2] + (l.pts[i * 2 + 2] - l.pts[i * 2]) * f,
            l.pts[i * 2 + 1] + (l.pts[i * 2 + 3] - l.pts[i * 2 + 1]) * f)
    }

    internal fun layout(
        sets: List<List<LabelLine>>, v: Viewport, width: (String, Boolean) -> Float,
        textPx: Float, taken: MutableList<LRect>,
        maxLabels: Int = 90,
        repeatPx: Float = 260f * v.density
    ): List<LabelPlacement> {
        val view = v.visible(0f)
        val out = ArrayList<LabelPlacement>()
        val visible = ArrayList<LabelLine>()
        for (set in sets) for (l in set) {
            // A line is kept only when the zoom reaches its kind's threshold and its box meets the
            // view.
            if (v.zoom >= minZoom(l.kind) && l.box.intersects(view)) visible.add(l)
        }
        // Major road kinds first (lowest kind first), all minor kinds after; longer lines first within a rank.
        visible.sortWith(compareBy(
            { if (isMajor(it.kind)) it.kind else 6 },
            { -it.len }
        ))

        // Screen midpoints of placed labels, per display text.
        val placedWords = HashMap<String, MutableList<Pair<Float, Float>>>()
        val minRoundGap = textPx * 0.75f
        val inset = 6f * v.density

        for (l in visible) {
            if (out.size >= maxLabels) break
            val major = isMajor(l.kind)
            val px = (width(l.text, major) + inset).toDouble()   // screen pixels
            val wPx = px / v.scale   // world units
            // Skips lines shorter than 1.15 times the label's world length.
            if (l.len < wPx * 1.15) continue
            // Repeat spacing is the larger of repeatPx and 2.5 label widths, so a 100px label with
            // repeatPx 260 repeats every 260px.
            val spacing = max(repeatPx.toDouble(), px * 2.5) / v.scale
            val offsets = ArrayList<Double>()
            // Centre first, then up to seven steps each way, each kept only if the whole label
            // still fits on the line. The loop stops once neither side fits.
            offsets.add(l.len / 2)
            for (k in 1..7) {
                val a = l.len / 2 + k * spacing; val b = l.len / 2 - k * spacing
                if (a > l.len - wPx / 2 && b < wPx / 2) break
                if (a <= l.len - wPx / 2) offsets.add(a)
                if (b >= wPx / 2) offsets.add(b)
            }
            for (off in offsets) {
                if (out.size >= maxLabels) break
                val t0 = off - wPx / 2
                val xs = ArrayList<Float>(); val ys = ArrayList<Float>()
                fun addPt(x: Double, y: Double) { xs.add(v.toScreenX(x)); ys.add(v.toScreenY(y)) }
                val (ax, ay) = at(l, t0); addPt(ax, ay)
                // Interior vertices strictly inside the label span keep the text path on the
                // line's curve.
                for (i in l.cum.indices) if (l.cum[i] > t0 && l.cum[i] < off + wPx / 2) addPt(l.pts[i * 2], l.pts[i * 2 + 1])
                val (bx, by) = at(l, off + wPx / 2); addPt(bx, by)
                val mx = (xs.first() + xs.last()) / 2; val my = (ys.first() + ys.last()) / 2
                // Skips a candidate whose chord midpoint is off screen.
                if (mx < 0 || my < 0 || mx > v.w || my > v.h) continue
                // Bend guard.
                var bend = 0.0
                // Sums the absolute turn at each interior vertex, wrapped into 0..π. More than 50
                // degrees in total rejects the candidate.
                for (i in 1 until xs.size - 1) {
                    val a1 = Math.atan2((ys[i] - ys[i - 1]).toDouble(), (xs[i] - xs[i - 1]).toDouble())
                    val a2 = Math.atan2((ys[i + 1] - ys[i]).toDouble(), (xs[i + 1] - xs[i]).toDouble())
                    var da = abs(a2 - a1); if (da > Math.PI) da = 2 * Math.PI - da
                    bend += da
                }
                if (bend > Math.toRadians(50.0)) continue
                // Same-name spacing.
                val lst = placedWords[l.text]
                // The same text within repeatPx screen pixels of an earlier label is rejected.
                if (lst != null && lst.any { hypot((it.first - mx).toDouble(), (it.second - my).toDouble()).toFloat() < repeatPx }) continue
                // The box is padded by three quarters of the text size on each side before the
                // overlap test.
                val box = LRect(xs.min() - minRoundGap, ys.min() - minRoundGap,
                                 xs.max() + minRoundGap, ys.max() + minRoundGap)
                if (taken.any { it.intersects(box) }) continue
                // Upright.
                val flip = xs.last() < xs.first()
                val dx = if (flip) xs.reversed() else xs
                val dy = if (flip) ys.reversed() else ys
                taken.add(box)
                placedWords.getOrPut(l.text) { ArrayList() }.add(Pair(mx, my))
                out.add(LabelPlacement(l, l.text, dx.toFloatArray(), dy.toFloatArray(), box, major))
            }
        }
        return out
    }

    /**
     * True for kinds from MOTORWAY through TERTIARY inclusive. In layout every other kind is
     * ranked 6, so only length orders those lines.
     */
    fun isMajor(kind: Int) = kind in MapKind.MOTORWAY..MapKind.TERTIARY

    /**
     * Any kind not listed gets 99, which makes prepare drop it.
     */
    fun minZoom(kind: Int): Double = when (kind) {
        MapKind.MOTORWAY -> 10.0; MapKind.TRUNK -> 10.0; MapKind.PRIMARY -> 12.5; MapKind.SECONDARY -> 13.5; MapKind.TERTIARY -> 14.25; 6 -> 15.0; 7 -> 15.0; 8 -> 15.0
        else -> 99.0
    }
}
