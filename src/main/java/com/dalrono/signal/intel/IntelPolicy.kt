/*
 * Holds the intelligence layer's fixed thresholds, with durations in milliseconds, plus three pure
 * helpers: one turns a coordinate into a grid cell key, one measures how many cells apart two keys
 * are, and one scores how much two sets overlap.
 */
package com.dalrono.signal.intel

import kotlin.math.floor

/**
 * Thresholds for the intelligence layer.
 */
object IntelPolicy {
    // --- Identity ---
    const val WINDOW_MS = 60_000L
    /**
     * The L suffix makes the product a Long: 30 days is 2,592,000,000 ms, past the Int maximum, so
     * an Int product would overflow.
     */
    const val SIGHTING_KEEP_MS = 30L * 24 * 60 * 60 * 1000   // 30 days
    const val SIGHTINGS_PER_WINDOW = 400
    const val PLACE_KEEP_MS = 90L * 24 * 60 * 60 * 1000      // 90 days
    const val ANCHORS_PER_WINDOW = 12
    const val ANCHORS_PER_PLACE = 32
    const val ANCHOR_MIN_RSSI = -85

    // --- Places ---
    const val MATCH_JACCARD = 0.30
    const val VISIT_GAP_MS = 30L * 60 * 1000
    const val MIN_ANCHORS_FOR_FINGERPRINT = 3

    // --- Baseline learning ---
    const val LEARN_VISITS = 3
    const val LEARN_DWELL_MS = 60L * 60 * 1000

    // --- Checks ---
    const val FOLLOW_WINDOW_MS = 24L * 60 * 60 * 1000
    const val FOLLOW_MIN_SPAN_MS = 10L * 60 * 1000
    const val CLUSTER_CANDIDATES = 40
    const val CLUSTER_MIN_WINDOWS = 3
    const val CLUSTER_MIN_RATIO = 0.6
    const val PAIR_CAP = 20_000
    const val PAIR_STALE_MS = 24L * 60 * 60 * 1000
    const val STRONGER_MIN_RSSI = -70
    const val STRONGER_DB = 15
    const val STRONGER_MIN_WINDOWS = 5
    const val MISSING_MIN_WINDOWS = 5
    const val MISSING_MIN_VISIT_MS = 5L * 60 * 1000

    /**
     * Floors to hundredths of a degree, rounding negatives downward: 51.5074, -0.1278 gives
     * "5150:-13".
     */
    fun cell(lat: Double, lon: Double): String =
        "${floor(lat * 100).toInt()}:${floor(lon * 100).toInt()}"

    /** Parses an "x:y" cell key into its coordinates, or null. */
    private fun cellXY(c: String): Pair<Int, Int>? {
        val p = c.split(':'); if (p.size != 2) return null
        return (p[0].toIntOrNull() ?: return null) to (p[1].toIntOrNull() ?: return null)
    }

    /** Chebyshev distance in ~1 km cells between two cell keys, or null. */
    fun cellDistance(a: String, b: String): Int? {
        val (ax, ay) = cellXY(a) ?: return null
        val (bx, by) = cellXY(b) ?: return null
        return maxOf(kotlin.math.abs(ax - bx), kotlin.math.abs(ay - by))
    }

    fun jaccard(a: Set<String>, b: Set<String>): Double {
        // Returning 0.0 for an empty set also keeps the union below from being zero.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val inter = a.count { it in b }
        // Intersection over union: {a,b,c} and {b,c,d} share 2 of 4 distinct items, giving 0.5.
        return inter.toDouble() / (a.size + b.size - inter)
    }
}
