package com.dalrono.signal.rec

/** Immutable snapshot of recorder UI state. */
data class RecUi(
    val phase: RecPhase = RecPhase.IDLE,
    val kind: RecKind? = null,
    val startedAt: Long = 0L,
    val fileName: String = "",
    val message: String = ""
)
