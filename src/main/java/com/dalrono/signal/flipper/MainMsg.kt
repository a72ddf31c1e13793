package com.dalrono.signal.flipper

/** A decoded top-level Main envelope. */
class MainMsg(
    val commandId: Long,
    val status: Int,
    val hasNext: Boolean,
    val content: Int,
    val body: ByteArray,
)
