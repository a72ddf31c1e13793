/*
 * Exercises Esp's frame codec and alert decoding. It builds the start-alert-data request, parses
 * and rejects frames, splits a byte stream into frames, and decodes alert rows. It also checks
 * that EspAlertTable hands on a table only once that table is complete. Frames come from
 * FakeV1Detector.frame, so the fake and the parser are checked against each other.
 */
package com.dalrono.signal.detector

import com.dalrono.signal.stubs.FakeV1Detector.Companion.frame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EspTest {
    /**
     * toByte keeps the low 8 bits, so arguments above 0x7F become negative bytes.
     */
    private fun bytes(vararg b: Int) = b.map { it.toByte() }.toByteArray()
    /**
     * The first payload byte packs the index in its high nibble and the count in its low nibble;
     * the frequency follows big-endian, e.g. 34700 = 0x878C gives 0x87, 0x8C. Both parse and alert
     * must succeed.
     */
    private fun row(index: Int, count: Int, mhz: Int, flags: Int, ext: Int = 0) =
        Esp.alert(Esp.parse(frame(6, 0x43, intArrayOf((index shl 4) or count, mhz shr 8, mhz and 0xFF, 100, 30, flags, ext)))!!)!!

    @Test
    fun requestAndFramesRoundTrip() {
        // The request must encode to exactly these bytes, and parsing them back gives a packet
        // with an empty payload.
        assertArrayEquals(bytes(0xAA, 0xDA, 0xE6, 0x41, 0x01, 0xAC, 0xAB), Esp.reqStartAlertData())
        assertEquals(Esp.Packet(10, 6, 0x41, intArrayOf()), Esp.parse(Esp.reqStartAlertData()))
        assertEquals(Esp.Packet(15, 10, 0x31, intArrayOf(1, 2, 3)), Esp.parse(frame(0xF, 0x31, intArrayOf(1, 2, 3))))
    }

    @Test
    fun parseRejectsBrokenFrames() {
        val good = frame(6, 0x43, intArrayOf(0x11, 0x87, 0x8C, 9, 0, 0x22))
        // Each broken frame is a copy of the good one with a single byte changed.
        fun broken(i: Int, v: Int) = good.copyOf().also { it[i] = v.toByte() }
        assertNull(Esp.parse(broken(good.size - 2, good[good.size - 2] + 1)))   // checksum off by one
        assertNull(Esp.parse(broken(7, 0x00)))                                 // payload changed, checksum not
        assertNull(Esp.parse(broken(0, 0xAB)))                                 // no SOF
        assertNull(Esp.parse(broken(good.size - 1, 0x00)))                     // no EOF
        assertNull(Esp.parse(broken(1, 0x36)))                                 // destination without 0xD0
        assertNull(Esp.parse(broken(2, 0x3A)))                                 // origin without 0xE0
        assertNull(Esp.parse(good.copyOf(good.size + 1).also { it[good.size] = 0xAB.toByte() }))  // length disagrees
        assertNull(Esp.parse(bytes(0xAA, 0xDA, 0xE6, 0x41, 0x00, 0x6B, 0xAB)))   // length 0
        assertNull(Esp.parse(bytes(0xAA, 0xDA, 0xE6, 0x41, 0xAB)))             // shorter than any frame
    }

    @Test
    fun splitFindsFramesBackToBackAndDropsATruncatedOne() {
        val a = frame(0xF, 0x31, IntArray(8)); val b = Esp.reqStartAlertData()
        // The two leading bytes are skipped. b.copyOf(6) is the 7-byte request cut short by its
        // last byte, so it is dropped and two frames remain.
        val parts = Esp.split(bytes(0x00, 0x42) + a + b + b.copyOf(6))
        assertEquals(2, parts.size)
        assertArrayEquals(a, parts[0]); assertArrayEquals(b, parts[1])
    }

    @Test
    fun alertRowDecodesBandDirectionAndExtras() {
        val ka = row(1, 2, 34700, 0x22, ext = 0x84)
        assertEquals(listOf(1, 2, 34700, 100, 30), listOf(ka.index, ka.count, ka.freqMHz, ka.front, ka.rear))
        assertEquals(RadarBand.KA, ka.band); assertEquals(Direction.FRONT, ka.direction)
        assertTrue(ka.priority); assertFalse(ka.junk)
        assertEquals("Ka 34.700 GHz, front · photo radar (Redflex Halo)", ka.toDetectorAlert().bandText)
        assertEquals(RadarBand.LASER, row(1, 1, 0, 0x83).band)              // laser wins over Ka; rear
        assertEquals(Direction.REAR, row(1, 1, 0, 0x83).direction)
        assertEquals(RadarBand.UNKNOWN, row(1, 1, 0, 0).band)
        assertNull(row(1, 1, 0, 0).direction)
        assertTrue(listOf(row(1, 1, 24150, 0x44, ext = 0x40)).toDetectorTable().isEmpty())  // junk dropped
        assertNull(Esp.alert(Esp.Packet(6, 10, 0x43, IntArray(5))))        // short row
        assertNull(Esp.alert(Esp.Packet(6, 10, 0x31, IntArray(8))))        // not an alert packet
    }

    @Test
    fun tableIsHandedOnOnlyWhenEveryRowOfOneCountArrived() {
        // Rows gather per count and are handed on only when indexes 1 to count are all present.
        val t = EspAlertTable()
        assertNull(t.add(row(2, 2, 24150, 0x44)))
        assertNull(t.add(row(1, 3, 34700, 0x22)))                           // new count: rows of count 2 dropped
        assertNull(t.add(row(2, 3, 10525, 0x28)))
        // The completed table comes back ordered by index.
        assertEquals(listOf(1, 2, 3), t.add(row(3, 3, 24150, 0x44))?.map { it.index })
        // A new count starts over, so row 1 of 2 alone yields nothing.
        assertNull(t.add(row(1, 2, 34700, 0x22)))
        assertEquals(emptyList<EspAlert>(), t.add(row(0, 0, 0, 0)))         // count 0 clears
        // After the clear, row 2 of 2 alone still yields nothing.
        assertNull(t.add(row(2, 2, 24150, 0x44)))
    }
}
