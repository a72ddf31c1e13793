package com.dalrono.signal.online

import kotlin.math.max

/**
 * Freshness policy for online images.
 *
 * `imageMs` is the time of the current image; a frame is stale once it is
 * older than [staleAfterMs].
 */
object LiveAge {
    /**
     * Floor for the stale threshold; a camera updating every 5 min goes stale after max(10, 15) =
     * 15 min.
     */
    const val STALE_MS = 10L * 60 * 1000

    /** Returns the exclusive age after which a finite-update camera is old. */
    fun staleAfterMs(updateMin: Int?): Long =
        max(STALE_MS, (updateMin ?: 0) * 3 * 60_000L)

    fun isStale(imageMs: Long?, nowMs: Long, updateMin: Int?): Boolean {
        // Without an image time the frame is never reported stale.
        val image = imageMs ?: return false
        return nowMs - image > staleAfterMs(updateMin)
    }

    fun ago(ms: Long): String {
        // Negative ages are shown as 0s ago.
        val age = max(0L, ms / 1000)
        return when {
            age < 60 -> "${age}s ago"
            age < 3600 -> "${age / 60} min ago"
            age < 86_400 -> "${age / 3600} h ${(age % 3600) / 60} min ago"
            else -> "${age / 86_400} days ago"
        }
    }

    /** Local refresh cadence. Stale age is not an input. */
    fun refreshIntervalMs(updateMin: Int?): Long =
        (when {
            updateMin == null -> 20_000L
            updateMin <= 2 -> 15_000L
            else -> 30_000L
        }).coerceIn(10_000L, 30_000L)
}
