package com.dalrono.signal.scan

import android.os.ParcelUuid

/**
 * Pure BLE-advertisement decoders: company names, 16-bit service UUIDs and a classification of
 * tracker/beacon advertisements.
 */
object BleDecode {

    // Subset of the Bluetooth SIG company identifiers.
    val companies: Map<Int, String> = mapOf(
        0x0000 to "Ericsson", 0x0002 to "Intel", 0x0006 to "Microsoft", 0x000A to "Qualcomm (CSR)",
        0x000D to "Texas Instruments", 0x000F to "Broadcom", 0x001D to "Qualcomm", 0x004C to "Apple",
        0x0059 to "Nordic Semiconductor", 0x0075 to "Samsung", 0x0087 to "Garmin", 0x009E to "Bose",
        0x00C4 to "LG Electronics", 0x00E0 to "Google", 0x012D to "Sony", 0x0131 to "Cypress",
        0x0157 to "Anhui Huami", 0x016F to "Amazon", 0x027D to "Huawei", 0x02E5 to "Espressif",
        0x038F to "Xiaomi", 0x0499 to "Ruuvi Innovations", 0x034D to "TASER International (Axon)",
        0x04F4 to "Motorola Solutions", 0x08AA to "SZ DJI Technology", 0x0D53 to "Luxottica Group",
        0x10F9 to "Even Realities", 0x0614 to "Vuzix", 0x01AB to "Meta Platforms",
        0x058E to "Meta Platforms Technologies", 0x03C2 to "Snapchat", 0x067C to "Tile",
        0x08C7 to "Chipolo", 0x0919 to "70mai",
    )

    /**
     * Unlisted non-negative ids print as four hex digits, e.g. 4660 gives "0x1234"; negative ids
     * give "".
     */
    fun companyName(id: Int): String = companies[id] ?: if (id >= 0) "0x%04X".format(id) else ""

    fun uuid16Of(u: ParcelUuid): Int? = uuid16(u)

    /** 16-bit value of a UUID on the Bluetooth SIG base (0000xxxx-0000-1000-8000-00805F9B34FB), else null. */
    private fun uuid16(u: ParcelUuid): Int? {
        val s = u.uuid.toString().lowercase()
        // Characters 4 to 8 hold the 16-bit value: "0000feaa-0000-1000-8000-00805f9b34fb" gives
        // 0xFEAA.
        return if (s.startsWith("0000") && s.endsWith("-0000-1000-8000-00805f9b34fb")) s.substring(4, 8).toInt(16) else null
    }

    /** The 16-bit UUID as 0xXXXX when it is on the SIG base, else the full UUID. */
    fun shortUuid(u: ParcelUuid): String = uuid16(u)?.let { "0x%04X".format(it) } ?: u.uuid.toString()

    /**
     * Tracker/beacon classifier from manufacturer-specific data, service UUIDs and service data.
     * Returns a short human classification or "" if nothing distinctive.
     */
    fun tracker(
        manuf: Map<Int, ByteArray>,
        uuids: List<ParcelUuid>,
        serviceData: Map<ParcelUuid, ByteArray>,
    ): String {
        // Apple Find My: manufacturer id 0x004C, first byte 0x12; byte 1 carries the near/separated state.
        val apple = manuf[0x004C]
        // Bytes are signed, so the 0xFF mask is needed for the compare; an empty payload falls
        // through to the other checks.
        if (apple != null && apple.isNotEmpty() && (apple[0].toInt() and 0xFF) == 0x12) {
            // A one-byte payload gives -1 and so the plain label.
            val state = if (apple.size >= 2) apple[1].toInt() and 0xFF else -1
            return when (state) {
                0x19 -> "Apple Find My (offline finding, AirTag-style) · separated from owner"
                in 0x01..0x03 -> "Apple Find My (offline finding, AirTag-style) · near owner"
                else -> "Apple Find My (offline finding, AirTag-style)"
            }
        }
        val short = uuids.mapNotNull { uuid16(it) }.toSet()
        val sdKeys = serviceData.keys.mapNotNull { uuid16(it) }.toSet()
        // Advertised UUIDs and service-data keys are merged, so a tag is recognised from either;
        // UUIDs off the SIG base are dropped.
        val all = short + sdKeys
        val dultEntry = serviceData.entries.firstOrNull { uuid16(it.key) == 0xFCB2 }
        // The first match wins: 0xFD5A outranks a DULT payload, and 0xFD59 counts only when there
        // is no DULT payload.
        return when {
            0xFEED in all || 0xFEEC in all -> "Tile"
            0xFD5A in all -> "Samsung SmartTag"
            // DULT is taken from service data only, since its state byte is in the payload.
            dultEntry != null -> dult(dultEntry.value)
            0xFD59 in all -> "Samsung SmartTag (unregistered)"
            0xFE33 in all || 0xFE65 in all || manuf.containsKey(0x08C7) -> "Chipolo"
            // The first 0xFEAA service-data byte must be 0x40 or 0x41; empty data matches neither.
            serviceData.entries.any { uuid16(it.key) == 0xFEAA }
                && (serviceData.entries.firstOrNull { uuid16(it.key) == 0xFEAA }?.value?.firstOrNull()?.toInt()?.and(0xFF) in listOf(0x40, 0x41)) -> "Google Find My Device network"
            else -> ""
        }
    }

    /** Apple Find My: byte 1 is 0x19 when separated from the owner, 0x01–0x03 when near. */
    fun appleFindMy(b: ByteArray): String {
        val state = if (b.size >= 2) b[1].toInt() and 0xFF else -1
        return when (state) {
            0x19 -> "Apple Find My (offline finding, AirTag-style) · separated from owner"
            in 0x01..0x03 -> "Apple Find My (offline finding, AirTag-style) · near owner"
            else -> "Apple Find My (offline finding, AirTag-style)"
        }
    }

    /** Detecting Unwanted Location Trackers: bit 0 of byte 1 clear means separated from owner. */
    fun dult(b: ByteArray?): String {
        if (b == null || b.size < 2) return "DULT location tracker"
        // Only bit 0 is read; e.g. a byte 1 of 0x02 has it clear and reads as separated.
        val away = (b[1].toInt() and 1) == 0
        return "DULT location tracker · ${if (away) "separated from owner" else "near owner"}"
    }

}
