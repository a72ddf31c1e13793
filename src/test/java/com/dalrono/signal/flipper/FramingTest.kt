/*
 * Tests the length-prefixed frame decoder and the protobuf reader. Each frame is a varint length
 * followed by that many bytes, and frames may arrive split across reads. Malformed lengths,
 * varints or field keys raise PbFormatException; an incomplete varint instead reads as null.
 */
package com.dalrono.signal.flipper

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FramingTest {
    @Test
    fun framesSplitAcrossReadsComeOutWhole() {
        val body = ByteArray(300) { it.toByte() }
        // 300 needs a two-byte varint, so the wire holds a 2-byte prefix, 300 body bytes, a 1-byte
        // prefix and one more byte.
        val wire = PbWriter.varintBytes(300) + body + PbWriter.varintBytes(1) + byteArrayOf(7)
        val d = FrameDecoder()
        // Feeding only the first byte leaves half a prefix, so no frame comes out. The remaining
        // bytes complete both frames and leave nothing pending.
        assertEquals(0, d.feed(wire, 1).size)
        val out = d.feed(wire.copyOfRange(1, wire.size))
        assertArrayEquals(body, out[0])
        assertArrayEquals(byteArrayOf(7), out[1])
        assertEquals(0, d.pending)
    }

    @Test
    fun badFrameLengthsAreRejected() {
        // Five continuation bytes with no end are rejected at once, not held as pending, and a
        // length of 64 KiB plus one is rejected too.
        assertThrows(PbFormatException::class.java) { FrameDecoder().feed(ByteArray(5) { 0x80.toByte() }) }
        assertThrows(PbFormatException::class.java) { FrameDecoder().feed(PbWriter.varintBytes(64 * 1024 + 1L)) }
    }

    @Test
    fun malformedVarintsAndFieldsAreRejected() {
        // A lone continuation byte is just incomplete, so the result is null. Eleven such bytes
        // are longer than any 64-bit varint, and nine 0xff bytes followed by 2 set bits past bit
        // 64.
        assertNull(PbReader.varint(byteArrayOf(0x80.toByte()), 0))
        assertThrows(PbFormatException::class.java) { PbReader.varint(ByteArray(11) { 0x80.toByte() }, 0) }
        assertThrows(PbFormatException::class.java) { PbReader.varint(ByteArray(9) { 0xff.toByte() } + byteArrayOf(2), 0) }
        // 0x0A is field 1 with the length-delimited type, and it claims 5 bytes where only 2
        // remain. 0x00 has field number 0, and 0x0B has wire type 3, a group start.
        assertThrows(PbFormatException::class.java) { PbReader.fields(byteArrayOf(0x0A, 5, 1, 2)) }
        assertThrows(PbFormatException::class.java) { PbReader.fields(byteArrayOf(0x00)) }
        assertThrows(PbFormatException::class.java) { PbReader.fields(byteArrayOf(0x0B)) }
    }
}
