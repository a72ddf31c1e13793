package com.dalrono.signal.flipper

// ── The port the session talks to ────────────────────────────────────

interface SerialPort {
    /** Returns the byte count read, 0 on timeout, or a negative value when closed. */
    fun read(buf: ByteArray, timeoutMs: Int): Int
    /**
     * Inside call, a throw from here marks the session broken.
     */
    @Throws(FlipperException::class)
    fun write(b: ByteArray, timeoutMs: Int)
    fun close()
}
