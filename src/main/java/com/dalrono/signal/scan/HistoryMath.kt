/*
 * Derives display data from RSSI samples: a boot-clock to wall-clock conversion, splitting into
 * runs at time gaps, and a summary of count, latest sample, min and max with a trend fitted over a
 * recent window. Each function sorts its own input and keeps no state.
 */
package com.dalrono.signal.scan

import com.dalrono.signal.data.RssiSample

object HistoryMath {

    /** converts a boot-clock timestamp (µs) to wall ms via two "now" anchors */
    fun wallFromBoot(nowWallMs: Long, nowBootMicros: Long, tsMicros: Long): Long =
        nowWallMs - ((nowBootMicros - tsMicros).coerceAtLeast(0L) / 1000)

    /** sorts samples by time and splits them into continuous segments at gaps */
    fun segments(samples: List<RssiSample>, gapMs: Long): List<List<RssiSample>> {
        val out = mutableListOf<MutableList<RssiSample>>()
        var cur = mutableListOf<RssiSample>()
        for (s in samples.sortedBy { it.ts }) {
            // A step larger than gapMs starts a new segment, while one exactly equal stays; ts 0,
            // 5, 20 with gapMs 10 gives [0,5] and [20].
            if (cur.isNotEmpty() && s.ts - cur.last().ts > gapMs) {
                out.add(cur); cur = mutableListOf()
            }
            cur.add(s)
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    fun summarize(samples: List<RssiSample>, now: Long, windowMs: Long = 120_000L): HistorySummary {
        // Empty input yields count 0, nulls and UNKNOWN.
        if (samples.isEmpty()) {
            return HistorySummary(0, null, null, null, Trend.UNKNOWN, 0f)
        }
        val sorted = samples.sortedBy { it.ts }
        val recent = sorted.filter { it.ts >= now - windowMs }
        var trend = Trend.UNKNOWN
        var slope = 0f
        // A trend needs at least three windowed samples spanning 20 s or more; otherwise it stays
        // UNKNOWN with slope 0.
        if (recent.size >= 3 && recent.last().ts - recent.first().ts >= 20_000L) {
            // least-squares slope of dBm/s * span of the recent samples in seconds
            val t0 = recent.first().ts
            val xs = recent.map { (it.ts - t0) / 1000.0 }
            val ys = recent.map { it.rssi.toDouble() }
            val mx = xs.average(); val my = ys.average()
            var num = 0.0; var den = 0.0
            for (i in xs.indices) { num += (xs[i] - mx) * (ys[i] - my); den += (xs[i] - mx) * (xs[i] - mx) }
            // The fitted rate times the span gives the total change in dB; 0.2 dBm/s over 30 s
            // gives 6, above 3, so STRONGER.
            slope = (if (den != 0.0) num / den else 0.0).let { (it * ((recent.last().ts - t0) / 1000.0)).toFloat() }
            trend = when {
                slope > 3f -> Trend.STRONGER
                slope < -3f -> Trend.WEAKER
                else -> Trend.STEADY
            }
        }
        return HistorySummary(
            sorted.size,
            sorted.last(),
            sorted.minOf { it.rssi },
            sorted.maxOf { it.rssi },
            trend,
            slope
        )
    }
}
