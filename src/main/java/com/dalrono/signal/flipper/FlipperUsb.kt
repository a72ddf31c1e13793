/*
 * Identifies a Flipper among connected USB devices and works out which interfaces and bulk
 * endpoints carry its serial link. verdict grades a descriptor by its IDs and then its
 * manufacturer string. plan picks the CDC control and data interfaces. unsupportedReason and
 * describe produce log text for when plan yields nothing, or for diagnostics. Each function reads
 * only the UsbDesc it is given and keeps no state.
 */
package com.dalrono.signal.flipper

/**
 * Flipper Zero USB identification + interface planning.
 *
 *   VID = 0x0483, PID = 0x5740, manufacturer = "Flipper Devices Inc.",
 *   interface class 2 (CDC, the serial control channel) and
 *   interface class 10 (CDC data, the bulk pipe).
 *
 * The plan logic is a pure function of the descriptor values a device reports.
 */
object FlipperUsb {
    /** The Flipper USB IDs. */
    const val VID: Int = 0x0483
    const val PID: Int = 0x5740
    const val MANUFACTURER: String = "Flipper Devices Inc."

    const val CDC_COMM: Int = 2     // interface class: CDC (control)
    const val CDC_DATA: Int = 10    // interface class: CDC data

    /** Whether a connected device is positively identified as a Flipper:
     *  matching VID/PID alone only yields [Verdict.UNVERIFIED]; the
     *  manufacturer string must match too. */
    fun verdict(d: UsbDesc): Verdict = when {
        // A VID or PID mismatch always gives OTHER, whatever the manufacturer, so 0x0483 with a
        // different PID never reaches the string check.
        d.vid != VID || d.pid != PID -> Verdict.OTHER
        // Trimming accepts padded descriptor strings, and a null manufacturer fails the comparison
        // and becomes UNVERIFIED.
        d.manufacturer?.trim() == MANUFACTURER -> Verdict.FLIPPER
        else -> Verdict.UNVERIFIED
    }

    /**
     * Derive the CDC serial pipe from a device's interface table:
     * comm = interface 0, class CDC, and the data interface is the
     * lowest-id class-10 interface STRICTLY AFTER it; bulk endpoints come from
     * that data interface. Null when the table doesn't match — e.g. the device
     * is in HID mode, which exposes class 3 instead of a serial pipe.
     */
    fun plan(d: UsbDesc): CdcPlan? {
        val comm = d.ifaces.firstOrNull { it.id == 0 && it.cls == CDC_COMM } ?: return null
        // With comm at 0 and class-10 interfaces 3 and 1, minByOrNull picks 1, and a class-10
        // interface at id 0 or lower is never chosen.
        val data = d.ifaces.filter { it.cls == CDC_DATA && it.id > comm.id }.minByOrNull { it.id }
            ?: return null
        // Only the first matching endpoint in each direction is used, and a data interface missing
        // either bulk IN or bulk OUT yields no plan.
        val bulkIn = data.endpoints.firstOrNull { it.isIn && it.isBulk }?.address ?: return null
        val bulkOut = data.endpoints.firstOrNull { !it.isIn && it.isBulk }?.address ?: return null
        return CdcPlan(comm.id, data.id, bulkIn, bulkOut)
    }

    /** Human reason a device exposes no usable serial pipe, for the log. */
    fun unsupportedReason(d: UsbDesc): String =
        if (d.ifaces.any { it.cls == 3 })
            "Flipper is in a HID USB mode (BadUSB / U2F / keyboard). Exit that app so it returns to normal USB serial mode."
        else
            "No USB serial (CDC) interface 0 found. Flipper must be in its normal USB mode."

    /** Multi-line rendering of the enumerated device for the visible log. */
    fun describe(d: UsbDesc): String = buildString {
        append("${d.ids} manufacturer=${d.manufacturer ?: "(unreadable)"} product=${d.product ?: "(unreadable)"} verdict=${verdict(d)}\n")
        for (i in d.ifaces) {
            // Class, subclass and protocol print as two-digit hex, so class 10 appears as 0x0a.
            append("  if${i.id} class=0x%02x sub=0x%02x proto=0x%02x eps=".format(i.cls, i.sub, i.proto))
            append(i.endpoints.joinToString(",") { e ->
                val dir = if (e.isIn) "in" else "out"
                val type = if (e.isBulk) "-bulk" else ""
                "0x%02x$dir$type/${e.maxPacket}".format(e.address)
            })
            append("\n")
        }
    }
}
