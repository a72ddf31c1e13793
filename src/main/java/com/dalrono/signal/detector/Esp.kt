/*
 * Encodes and decodes ESP frames for the V1 BLE link; a frame is SOF, destination, origin, packet
 * id, a length byte, the payload, a checksum and EOF. split cuts a raw notification into frames by
 * their length bytes. parse validates one frame and strips the address offsets into a Packet, and
 * alert decodes an alert-response Packet's payload into an EspAlert. Outgoing requests such as
 * reqStartAlertData go through build, which adds the offsets and the checksum.
 */
package com.dalrono.signal.detector

/** ESP framing — the packet format spoken over the V1 BLE link. */
object Esp {
    const val SERVICE = "92a0aff4-9e05-11e2-aa59-f23c91aec05e"
    const val V1_IN_SHORT = "92a0b6d4-9e05-11e2-aa59-f23c91aec05e"
    const val V1_OUT_SHORT = "92a0b2ce-9e05-11e2-aa59-f23c91aec05e"

    // Destination addresses are ID+0xD0; origin addresses are ID+0xE0.
    const val ID_V1_CHECKSUM = 10
    const val ID_V1CONNECTION = 6
    const val PI_REQ_STOP_ALERTS = 0x42
    const val PI_REQ_START_ALERTS = 0x41
    const val PI_INF_DISPLAY = 0x31
    const val PI_RESP_ALERT = 0x43
    const val SOF = 0xAA
    const val EOF = 0xAB

    /** Build an outgoing ESP packet. dest/origin are raw ids; the +0xD0/+0xE0 offsets are added here. */
    fun build(dest: Int, origin: Int, id: Int, payload: IntArray = intArrayOf()): ByteArray {
        // The length byte counts the payload plus the checksum byte, so an empty payload gives 1.
        val body = intArrayOf(SOF, 0xD0 + dest, 0xE0 + origin, id, payload.size + 1) + payload
        // The checksum is the low 8 bits of the sum of every byte before it, SOF included; for
        // reqStartAlertData, 0xAA+0xDA+0xE6+0x41+0x01 = 684 gives 0xAC and the frame AA DA E6 41
        // 01 AC AB.
        val withCs = body + (body.sum() and 0xFF) + EOF
        return withCs.map { it.toByte() }.toByteArray()
    }

    // Photo-radar type code -> camera brand.
    val PHOTO_TYPES = mapOf(1 to "MRCT", 2 to "DriveSafe type 1", 3 to "DriveSafe type 2",
        4 to "Redflex Halo", 5 to "Redflex NK7", 6 to "Ekin", 7 to "Gatso RT4")

    /** The ESP request that starts V1 alert data. */
    fun reqStartAlertData(): ByteArray = build(ID_V1_CHECKSUM, ID_V1CONNECTION, PI_REQ_START_ALERTS)

    data class Packet(val dest: Int, val origin: Int, val id: Int, val payload: IntArray) {
        // Overridden because a data class compares IntArray fields by identity; these compare
        // payload contents instead.
        override fun equals(other: Any?): Boolean =
            other is Packet && dest == other.dest && origin == other.origin && id == other.id &&
                payload.contentEquals(other.payload)

        override fun hashCode(): Int = ((dest * 31 + origin) * 31 + id) * 31 + payload.contentHashCode()

        override fun toString(): String =
            "Packet(dest=$dest, origin=$origin, id=$id, payload=${payload.contentToString()})"
    }

    /** Parse one ESP packet out of a BLE notification (or null if it isn't one). */
    fun parse(b: ByteArray): Packet? {
        // Seven bytes is the smallest frame: five header bytes, then the checksum and EOF, with an
        // empty payload.
        if (b.size < 7) return null
        val r = IntArray(b.size) { b[it].toInt() and 0xFF }
        if (r[0] != SOF || r.last() != EOF) return null
        if (r[1] and 0xF0 != 0xD0 || r[2] and 0xF0 != 0xE0) return null
        val payloadLen = r[4]
        if (payloadLen < 1) return null
        // The total must be the 5 header bytes, plus payloadLen (payload and checksum), plus EOF.
        if (b.size != 6 + payloadLen) return null
        val checksum = r[payloadLen + 4]
        if (r.copyOfRange(0, payloadLen + 4).sum() and 0xFF != checksum) return null
        // Masking with 0xF removes the 0xD0/0xE0 offsets, and the copied payload excludes the
        // checksum byte.
        return Packet(r[1] and 0xF, r[2] and 0xF, r[3], r.copyOfRange(5, payloadLen + 4))
    }

    /**
     * Split one notification into its constituent ESP packets, walking them by the
     * declared length.
     */
    fun split(b: ByteArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        var i = 0
        while (i + 5 < b.size) {
            // Bytes before an SOF are skipped one at a time.
            if (b[i].toInt() and 0xFF != SOF) { i++; continue }
            val payloadLen = b[i + 4].toInt() and 0xFF
            val end = i + 5 + payloadLen
            // end is the EOF index; a frame that runs past the buffer ends the walk and is
            // dropped, and EOF is checked only later by parse.
            if (end >= b.size) break
            out.add(b.copyOfRange(i, end + 1))
            // E.g. two 7-byte frames back to back yield ranges 0..6 and 7..13.
            i = end + 1
        }
        return out
    }

    /** Pull an alert out of a PI_RESP_ALERT packet (null unless it's one with an alert). */
    fun alert(p: Packet): EspAlert? {
        if (p.id != PI_RESP_ALERT || p.payload.size < 6) return null
        val pl = p.payload
        val arrowByte = pl[0]
        // The first byte's high nibble goes to band and its low nibble to bogey.
        val band = arrowByte shr 4; val bogey = arrowByte and 0x0F
        // Frequency is big-endian across the second and third bytes, e.g. 0x86 and 0x3C give
        // 0x863C.
        val freq = (pl[1] shl 8) or pl[2]
        val flags = pl[5]
        // A missing seventh byte reads as 0, which leaves both ext flags false and the low nibble
        // 0.
        val ext = if (6 < pl.size) pl[6] else 0
        val bands = mutableListOf<RadarBand>()
        // Bits are tested in this order and only the first band found is kept, so flags 0x03
        // yields LASER.
        if (flags and 0x01 != 0) bands.add(RadarBand.LASER)
        if (flags and 0x02 != 0) bands.add(RadarBand.KA)
        if (flags and 0x04 != 0) bands.add(RadarBand.K)
        if (flags and 0x08 != 0) bands.add(RadarBand.X)
        if (flags and 0x10 != 0) bands.add(RadarBand.KU)
        // Direction bits take precedence front, then side, then rear; e.g. flags 0x22 gives KA
        // from the front, and no direction bit gives null.
        val dir = when { flags and 0x20 != 0 -> Direction.FRONT; flags and 0x40 != 0 -> Direction.SIDE
            flags and 0x80 != 0 -> Direction.REAR; else -> null }
        return EspAlert(band, bogey, freq, pl[3], pl[4], bands.firstOrNull() ?: RadarBand.UNKNOWN,
            dir, ext and 0x80 != 0, ext and 0x40 != 0, ext and 0x0F)
    }
}
