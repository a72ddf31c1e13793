package com.dalrono.signal.intel

/**
 * Remote ID broadcast parsing (ASTM F3411 over BLE, or Wi-Fi beacon vendor IE with OUI FA:0B:BC).
 * Decodes the bytes Android exposes: BLE service data for UUID 0xFFFA with app code 0x0D,
 * or the payload of the Wi-Fi vendor IE.
 *
 * Also encodes the decoded info into a compact string and merges successive broadcasts.
 */
object RemoteId {
    /**
     * Compared byte by byte in fromWifiVendorIe. 0xFA and 0xBC need toByte() because they exceed
     * Byte's signed range.
     */
    val WIFI_OUI = byteArrayOf(0xFA.toByte(), 0x0B, 0xBC.toByte())
    const val BLE_UUID16 = 0xFFFA
    const val APP_CODE = 0x0D
    const val MSG_SIZE = 25

    data class Info(
        val transport: String,          //"BLE", "WIFI"
        val uaType: Int = -1,
        val idType: Int = -1,
        val msgTypes: Set<Int> = emptySet(),
    ) {
        /**
         * Example: Info("BLE", 2, 1, setOf(4, 0)) gives "BLE;ua=2;id=1;m=0,4". Sorting keeps the
         * string the same for equal sets.
         */
        fun encode(): String =
            "$transport;ua=$uaType;id=$idType;m=${msgTypes.sorted().joinToString(",")}"

        fun summary(): String {
            val b = StringBuilder("Remote ID over ")
            b.append(if (transport == "WIFI") "Wi-Fi beacon" else "Bluetooth")
            if (uaType >= 0) b.append(" · UA type: ").append(uaTypeLabel(uaType))
            if (idType >= 0) b.append(" · ID type: ").append(idTypeLabel(idType))
            return b.toString()
        }
    }

    /**
     * Inverse of encode. Transport must be the first field. The other fields are looked up by key
     * in any order, and a missing or non-numeric one falls back to -1 or empty.
     */
    fun decode(s: String): Info? {
        if (s.isEmpty()) return null
        val parts = s.split(';')
        val transport = parts.firstOrNull()?.takeIf { it == "BLE" || it == "WIFI" } ?: return null
        fun field(k: String) = parts.firstOrNull { it.startsWith("$k=") }?.substringAfter('=')
        val uaType = field("ua")?.toIntOrNull() ?: -1
        val idType = field("id")?.toIntOrNull() ?: -1
        val msgs = field("m")?.split(',')?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
        return Info(transport, uaType, idType, msgs)
    }

    /** Merge prior info with a new broadcast, keeping UA/ID details the new one lacks and joining message types. */
    fun merge(prev: String, now: String): String {
        // An unreadable prev is replaced by the decoded new one. If both are unreadable, prev is
        // returned unchanged.
        val p = decode(prev) ?: run { return decode(now)?.encode() ?: prev }
        val n = decode(now) ?: return prev
        // The newer transport wins, and -1 never overwrites a known value. Example: prev
        // "BLE;ua=2;id=1;m=0" and now "WIFI;ua=-1;id=-1;m=1" give "WIFI;ua=2;id=1;m=0,1".
        return Info(
            n.transport,
            if (n.uaType >= 0) n.uaType else p.uaType,
            if (n.idType >= 0) n.idType else p.idType,
            p.msgTypes + n.msgTypes,
        ).encode()
    }

    /** Service data bytes of the 0xFFFA UUID: app code, counter, then the message. */
    fun fromBleServiceData(data: ByteArray?): Info? {
        // Byte 1 is the counter and is skipped. At least one message byte at index 2 is required.
        if (data == null || data.size < 3) return null
        if (unsigned(data[0]) != APP_CODE) return null
        return parse(data, 2, "BLE")
    }

    /** Vendor IE payload: OUI, app code, counter, then the message. */
    fun fromWifiVendorIe(ie: ByteArray?): Info? {
        // Three OUI bytes, the app code and the counter come first, so the message starts at index
        // 5.
        if (ie == null || ie.size < 6) return null
        if (ie[0] != WIFI_OUI[0] || ie[1] != WIFI_OUI[1] || ie[2] != WIFI_OUI[2]) return null
        if (unsigned(ie[3]) != APP_CODE) return null
        return parse(ie, 5, "WIFI")
    }

    // Message byte 0: high nibble = message type, low nibble = protocol version (0..3). Type 15 = message pack.
    internal fun parse(b: ByteArray, off: Int, transport: String): Info? {
        if (b.size <= off) return null
        val type = (unsigned(b[off]) shr 4) and 0x0F
        val proto = unsigned(b[off]) and 0x0F
        if (proto > 3) return null
        if (type == 0x0F) {                       // ASTM F3411 Message Pack
            // byte[off+1] = message size (must be 25), byte[off+2] = message count
            if (b.size < off + 3) return null
            val msgSize = unsigned(b[off + 1])   // per-message size 25 bytes
            val msgCount = unsigned(b[off + 2])  // 1..9
            if (msgSize != MSG_SIZE || msgCount !in 1..9) return null
            val msgs = HashSet<Int>()
            var uaType = -1; var idType = -1
            for (i in 0 until msgCount) {
                // Messages follow the 3-byte pack header. Example: with off 2 and 3 messages, they
                // start at 5, 30 and 55, so all three need at least 80 bytes.
                val m = off + 3 + i * msgSize
                // A truncated pack keeps only its complete messages.
                if (m + msgSize > b.size) break   // as much as we actually received
                val t = (unsigned(b[m]) shr 4) and 0x0F
                if (t > 5) continue                // unknown/reserved message type, skip
                msgs.add(t)
                // Only the first type-0 message sets the UA and ID types.
                if (t == 0 && uaType < 0) { idType = (unsigned(b[m + 1]) shr 4) and 0x0F; uaType = unsigned(b[m + 1]) and 0x0F }
            }
            if (msgs.isEmpty()) return null       // no known message types in the pack
            return Info(transport, uaType, idType, msgs)
        }
        if (type > 5) return null                 // single message but unknown type, skip
        if (b.size < off + 2) return null
        // ASTM F3411: byte1 has UA type in low nibble and ID type in high nibble
        return if (type == 0) Info(transport, unsigned(b[off + 1]) and 0x0F, (unsigned(b[off + 1]) shr 4) and 0x0F, setOf(0))
        else Info(transport, msgTypes = setOf(type))
    }

    fun uaTypeLabel(t: Int): String = when (t) {
        1 -> "aeroplane"; 2 -> "helicopter / multirotor"; 3 -> "gyroplane"; 4 -> "hybrid lift (VTOL)"
        5 -> "ornithopter"; 6 -> "glider"; 7 -> "kite"; 8 -> "free balloon"; 9 -> "captive balloon"
        10 -> "airship"; 11 -> "parachute"; 12 -> "rocket"; 13 -> "tethered powered aircraft"
        14 -> "ground obstacle"; 15 -> "other"; 0 -> "not declared"
        else -> "unknown"
    }

    fun idTypeLabel(t: Int): String = when (t) {
        1 -> "serial number (ANSI/CTA-2063-A)"; 2 -> "CAA registration"
        3 -> "UTM-assigned UUID"; 4 -> "specific session ID"; 0 -> "none"
        else -> "unknown"
    }

    /**
     * Byte is signed, so 0xFA reads as -6 without the mask and 250 with it.
     */
    private fun unsigned(b: Byte) = b.toInt() and 0xFF
}
