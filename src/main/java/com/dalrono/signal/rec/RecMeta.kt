package com.dalrono.signal.rec

/** One in-app recording plus its end state. */
data class RecMeta(
    val id: String,
    val kind: RecKind,
    val fileName: String,
    val startedAt: Long,
    val endedAt: Long = 0L,
    val state: RecState = RecState.RECORDING,
    val reason: String = "",
    val bytes: Long = 0L,
) {
    /**
     * This is 0 while endedAt still holds its default, or if the end time is not after the start.
     */
    val durationMs: Long get() = if (endedAt > startedAt) endedAt - startedAt else 0L

    /** True only when the recording ended complete. */
    val trustworthy: Boolean get() = state == RecState.COMPLETE
}
