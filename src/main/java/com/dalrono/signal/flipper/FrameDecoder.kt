/*
 * Turns an arbitrarily chunked byte stream into whole length-prefixed frame bodies. feed appends
 * each chunk to one buffer, then repeatedly parses a length varint with PbReader and cuts out
 * every complete body. Any tail is kept for the next call, and pending reports its size.
 */
package com.dalrono.signal.flipper

/**
 * Flipper RPC framing over the raw CDC serial stream.
 *
 * Every message is sent as a length-delimited frame (a varint32 length
 * prefix followed by the body), because the CDC pipe delivers
 * arbitrary-sized chunks.
 *
 * Pure JVM, no Android types. The decoder is not thread-safe; call [feed]
 * from a single reader.
 */
class FrameDecoder(private val maxFrame: Int = MAX_FRAME) {
    private var buf = ByteArray(0)

    /**
     * Append [n] bytes of [chunk] (bytes past [n] are ignored, matching a
     * usbRead that filled only the front of a reusable buffer) and return every
     * now-complete frame body, in order. Partial data stays buffered.
     *
     * Throws [PbFormatException] on a bad or over-5-byte length varint or a
     * declared length over [maxFrame].
     */
    fun feed(chunk: ByteArray, n: Int = chunk.size): List<ByteArray> {
        buf += chunk.copyOf(n)
        val out = mutableListOf<ByteArray>()
        while (buf.isNotEmpty()) {
            val head = try {
                // At most 5 bytes are parsed, and a null result is treated as a prefix that is not
                // yet complete.
                PbReader.varint(buf, 0, minOf(buf.size, 5))
            } catch (e: PbFormatException) {
                // Garbage in the length prefix is never recoverable by
                // reading more bytes.
                throw PbFormatException("bad frame length: ${e.message}")
            }
            if (head == null) {
                // varint32 is at most 5 bytes; more buffered yet unparseable.
                if (buf.size >= 5) throw PbFormatException("frame length varint longer than 5 bytes")
                break
            }
            val (len, pos) = head
            // The check runs before toInt and before waiting for the body, so an oversized length
            // fails at once instead of buffering toward it.
            if (len > maxFrame) throw PbFormatException("frame of $len bytes exceeds limit $maxFrame")
            val total = len.toInt()
            // For example, prefix byte 0x03 gives len 3 at pos 1, and with 3 buffered bytes only 2
            // body bytes exist, so the loop waits for more input.
            if (buf.size - pos < total) break
            out += buf.copyOfRange(pos, pos + total)
            buf = buf.copyOfRange(pos + total, buf.size)
        }
        return out
    }

    /** Bytes buffered but not yet forming a complete frame. */
    val pending: Int get() = buf.size

    companion object {
        /** Largest accepted frame body; a larger declared length is rejected. */
        const val MAX_FRAME = 64 * 1024
    }
}
