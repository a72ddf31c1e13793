/*
 * Decodes protobuf wire bytes into a flat list of PbField entries, one for each varint or
 * length-delimited field, in input order. fields walks the buffer tag by tag and calls varint for
 * tags, values and lengths. Fixed-width fields are stepped over with no output, and any malformed
 * input throws PbFormatException. Nested messages come back as raw bytes that can be passed to
 * fields again.
 */
package com.dalrono.signal.flipper

/** Minimal protobuf wire reader. Fixed-width fields are skipped. */
object PbReader {
    /**
     * Decodes a base-128 varint with strict bounds: truncated input returns null, more than
     * 10 bytes or an overflowing last byte throws.
     */
    fun varint(b: ByteArray, pos: Int, end: Int = b.size): Pair<Long, Int>? {
        var p = pos
        var r = 0L
        var shift = 0
        while (p < end) {
            val byte = b[p].toInt() and 0xff
            p++
            if (shift == 63 && byte > 1) throw PbFormatException("varint overflow")
            r = r or ((byte.toLong() and 0x7f) shl shift)
            // A clear high bit ends the varint, and the returned position points just past it.
            if (byte < 0x80) return r to p
            shift += 7
            if (shift > 63) throw PbFormatException("varint longer than 10 bytes")
        }
        return null
    }

    fun fields(b: ByteArray): List<PbField> {
        val out = mutableListOf<PbField>()
        var i = 0
        while (i < b.size) {
            val keyed = varint(b, i) ?: throw PbFormatException("truncated tag")
            i = keyed.second
            // A tag holds the field number shifted left by three, plus the wire type; for example,
            // tag 0x12 gives field 2 with wire type 2.
            val fieldNumber = (keyed.first ushr 3).toInt()
            val wire = (keyed.first and 7).toInt()
            if (fieldNumber <= 0) throw PbFormatException("field number 0")
            when (wire) {
                0 -> {
                    val value = varint(b, i) ?: throw PbFormatException("truncated varint")
                    i = value.second
                    out += PbField(fieldNumber, 0, value.first, null)
                }
                1 -> {
                    // Fixed64 values produce no field; only the buffer bound is checked.
                    i += 8
                    if (i > b.size) throw PbFormatException("truncated fixed64")
                }
                2 -> {
                    val length = varint(b, i) ?: throw PbFormatException("truncated length")
                    i = length.second
                    // A ten-byte length can decode as negative, so both bounds are checked before
                    // toInt.
                    if (length.first < 0 || length.first > (b.size - i).toLong()) {
                        throw PbFormatException("length ${length.first} exceeds message")
                    }
                    val size = length.first.toInt()
                    out += PbField(fieldNumber, 2, 0, b.copyOfRange(i, i + size))
                    i += size
                }
                5 -> {
                    i += 4
                    if (i > b.size) throw PbFormatException("truncated fixed32")
                }
                else -> throw PbFormatException("unsupported wire type $wire")
            }
        }
        return out
    }
}
