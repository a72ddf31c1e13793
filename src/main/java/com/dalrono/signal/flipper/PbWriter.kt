/*
 * Builds protobuf wire bytes by appending tags and values to one growing buffer, and toByteArray
 * copies out what has been written so far. Each method returns the writer, so calls can be
 * chained. Zero scalars and empty byte fields are left out, except in message, which always writes
 * a tag and a length.
 */
package com.dalrono.signal.flipper

import java.io.ByteArrayOutputStream

class PbWriter {
    private val out = ByteArrayOutputStream()

    fun varint(v: Long): PbWriter {
        var x = v
        // Loops while any bit above the low seven is set; 300 writes 0xAC then 0x02, and negative
        // values take ten bytes.
        while (x and 0x7fL.inv() != 0L) {
            out.write(((x and 0x7fL) or 0x80L).toInt())
            x = x ushr 7
        }
        out.write(x.toInt())
        return this
    }

    private fun tag(field: Int, wire: Int): PbWriter = varint(((field shl 3) or wire).toLong())

    /** Unsigned/enum varint; zero values are omitted. */
    fun uint(field: Int, v: Long): PbWriter {
        if (v != 0L) { tag(field, 0); varint(v) }
        return this
    }

    fun bool(field: Int, v: Boolean): PbWriter = uint(field, if (v) 1L else 0L)

    /** Length-delimited field; empty arrays omitted unless [always] is set. */
    fun bytes(field: Int, b: ByteArray, always: Boolean = false): PbWriter {
        if (b.isEmpty() && !always) return this
        tag(field, 2)
        varint(b.size.toLong())
        out.write(b)
        return this
    }

    fun string(field: Int, s: String): PbWriter = bytes(field, s.toByteArray(Charsets.UTF_8))

    /** Embedded message; always emitted, even when empty. */
    fun message(field: Int, body: ByteArray): PbWriter = bytes(field, body, always = true)

    fun toByteArray(): ByteArray = out.toByteArray()

    companion object {
        /** Encoded form of one varint. */
        fun varintBytes(v: Long): ByteArray = PbWriter().varint(v).toByteArray()
    }
}
