package com.dalrono.signal.map

/**
 * The offline address index, decoded from a `.sgad` blob (v1 layout).
 *
 * Format: magic "SGAD" | version byte (=1) | stringCount + strings | streetCount, then per
 * street: name string index | pointCount, then per point: number (byte length + ASCII)
 * | city string index + 1 (0 = none) | lonE5 delta | latE5 delta.
 * Numbers are unsigned LEB128 varints, deltas zigzag-encoded from the street's previous point
 * (degrees x 100000); a string is its byte length + UTF-8.
 */
class AddressIndex(
    val streets: List<AddrStreet>,
) {
    private val byNorm: Map<String, List<AddrStreet>>
    private val byBare: Map<String, List<AddrStreet>>

    init {
        byNorm = streets.groupBy { it.norm }
        // A query without a direction word looks streets up here by the stripped name, so all
        // entries sharing that stripped name are found together.
        byBare = streets.groupBy { StreetNorm.stripDir(it.norm) }
    }

    val size: Int get() = streets.sumOf { s -> s.points.size }

    /** Streets matching the typed name: exact norm when the query carries a
     *  direction word, else by direction-stripped name. */
    fun streetsFor(typed: String): List<AddrStreet> {
        val q = StreetNorm.norm(typed)
        // A query that normalises to nothing matches no street instead of being looked up.
        if (q.isEmpty()) return emptyList()
        return if (StreetNorm.dirOf(q) != null) {
            byNorm[q] ?: emptyList()
        } else {
            byBare[q] ?: emptyList()
        }
    }

    companion object {
        /** Unsigned LEB128 varint at ref[0]; advances ref[0]. */
        private fun decodeUv(bs: ByteArray, ref: IntArray): Long {
            var r = 0L
            var sh = 0
            while (true) {
                // Reading past the end of the blob throws ArrayIndexOutOfBoundsException, so a
                // truncated blob fails here.
                val b = bs[ref[0]++].toInt() and 0xFF
                // Seven payload bits per byte, lowest group first. For example, bytes 0xAC 0x02
                // give 0x2C + (2 shl 7) = 300.
                r = r or ((b and 0x7F).toLong() shl sh)
                sh += 7
                if (b < 0x80) break
            }
            return r
        }

        /** Zigzag-encoded signed varint. */
        private fun decodeZz(bs: ByteArray, ref: IntArray): Long {
            val u = decodeUv(bs, ref)
            // Zigzag mapping: 0→0, 1→-1, 2→1, 3→-2.
            return (u ushr 1) xor -(u and 1L)
        }

        /** Decode a `.sgad` blob; throws on a bad header, version, or trailing bytes. */
        fun decode(b: ByteArray): AddressIndex {
            require(b.size > 5 && String(b, 0, 4, Charsets.US_ASCII) == "SGAD" && b[4] == 1.toByte()) {
                "not an EzRadar address index v1"
            }
            // One-element cursor shared by every decode call. It starts past the 4-byte magic and
            // the version byte.
            val ref = intArrayOf(5)
            val nCity = decodeUv(b, ref).toInt()
            val cities = Array(nCity) {
                val l = decodeUv(b, ref).toInt()
                val s = String(b, ref[0], l, Charsets.UTF_8)
                ref[0] += l
                s
            }
            val nSt = decodeUv(b, ref).toInt()
            val streets = ArrayList<AddrStreet>(nSt)
            for (i in 0 until nSt) {
                // A street name indexes the string table directly. A point's city index is
                // 1-based, with 0 meaning no city.
                val name = cities[decodeUv(b, ref).toInt()]
                val nPt = decodeUv(b, ref).toInt()
                val pts = ArrayList<AddrPoint>(nPt)
                // Coordinates are deltas from the previous point of the same street and restart
                // from 0 for each street.
                var plon = 0L
                var plat = 0L
                for (j in 0 until nPt) {
                    val l = decodeUv(b, ref).toInt()
                    val num = String(b, ref[0], l, Charsets.US_ASCII)
                    ref[0] += l
                    val cIdx = decodeUv(b, ref).toInt()
                    plon += decodeZz(b, ref)
                    plat += decodeZz(b, ref)
                    val city = if (cIdx == 0) "" else cities[cIdx - 1]
                    // Values are stored in units of 1e-5°, so 1234567 decodes to 12.34567°.
                    pts.add(AddrPoint(num, city, plon / 100000.0, plat / 100000.0))
                }
                streets.add(AddrStreet(name, StreetNorm.norm(name), pts))
            }
            // The whole blob must be consumed exactly.
            check(ref[0] == b.size) { "trailing bytes in address index" }
            return AddressIndex(streets)
        }
    }
}
