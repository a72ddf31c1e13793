package com.dalrono.signal.rec

/* Resource policy: each recording is capped in length and size, stops cleanly before storage
   runs out, and free space is checked on the way in. */
object RecLimits {
    /**
     * Binary megabyte, so VIDEO_MAX_BYTES is 3,500 × 1,048,576 = 3,670,016,000 bytes.
     */
    const val MB = 1024L * 1024L

    /**
     * 1,800,000 ms. describe() and EndReasons text say 30 min.
     */
    const val VIDEO_MAX_MS = 30L * 60_000          // 30 min capture cap
    /**
     * 14,400,000 ms, which is 4 h.
     */
    const val AUDIO_MAX_MS = 4L * 60L * 60_000      // 4 h capture cap

    const val VIDEO_MAX_BYTES = 3_500L * MB          // ~3.5 GB
    const val AUDIO_MAX_BYTES = 1_000L * MB

    /* min free space to START a clip and the free space that triggers a clean stop */
    fun minFreeToStart(k: RecKind): Long = if (k == RecKind.VIDEO) 500L * MB else 50L * MB
    /**
     * Kept below minFreeToStart, so a clip that just started has headroom. Video gets 500 − 150 =
     * 350 MB before stopping.
     */
    fun stopBelowFree(k: RecKind): Long = if (k == RecKind.VIDEO) 150L * MB else 20L * MB

    fun maxMs(k: RecKind): Long = if (k == RecKind.VIDEO) VIDEO_MAX_MS else AUDIO_MAX_MS
    /**
     * startCheck floors MB, e.g. 400 MB free for video reports "400 MB free; need 500 MB".
     */
    fun maxBytes(k: RecKind): Long = if (k == RecKind.VIDEO) VIDEO_MAX_BYTES else AUDIO_MAX_BYTES

    /** Why this kind can't start with the given free storage, or null if it's safe to start. */
    fun startCheck(k: RecKind, freeBytes: Long): String? =
        if (freeBytes < minFreeToStart(k))
            "Not enough free storage (${freeBytes / MB} MB free; need ${minFreeToStart(k) / MB} MB)."
        else null

    /** The caption describing this kind's limits. */
    fun describe(k: RecKind): String = if (k == RecKind.VIDEO)
        "Video stops automatically at 30 min or 3.5 GB, or when storage gets low."
    else
        "Audio stops automatically at 4 h or 1 GB, or when storage gets low."
}
