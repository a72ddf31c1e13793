package com.dalrono.signal.online

/**
 * Adding a field means appending it to encode() and accepting the new width in decode(), otherwise
 * saved strings fall back to defaults.
 */
data class OnlinePrefs(
    val master: Boolean = true,   // master switch; off blocks every online purpose
    val liveCams: Boolean = true,
    val traffic: Boolean = false,
    // traffic layers (only meaningful when traffic is on)
    val chp: Boolean = true,
    val lanes: Boolean = true,
    val chains: Boolean = true,
    val signs: Boolean = false,
    // per-source toggles
    val oregon: Boolean = false,
    val orCams: Boolean = true,     // Oregon cameras, sub-switch of oregon
    val waWz: Boolean = false,      // WSDOT work zones
    val idWz: Boolean = false,      // Idaho work zones
    val connecticut: Boolean = false,
    val ctCams: Boolean = true,       // Connecticut cameras, sub-switch of connecticut
    val newYork: Boolean = false,
    val nyCams: Boolean = true,       // New York cameras, sub-switch of newYork
    val minnesota: Boolean = false,
    val mnCams: Boolean = true        // Minnesota cameras, sub-switch of minnesota
) {
    // the one boolean gate the whole online path checks
    fun allows(p: Purpose): Boolean = master &&
        when (p) {
            // Camera purposes need master and liveCams only, not the traffic switch.
            Purpose.LIVE_IMAGE, Purpose.CAMERA_LIST -> liveCams
            Purpose.TRAFFIC_CHP -> traffic && chp
            Purpose.TRAFFIC_LANES -> traffic && lanes
            Purpose.TRAFFIC_CHAINS -> traffic && chains
            Purpose.TRAFFIC_SIGNS -> traffic && signs
            Purpose.TRAFFIC_OREGON -> traffic && oregon
            // Camera lists skip liveCams, so only the image purposes also require it.
            Purpose.OREGON_CAM_LIST -> traffic && oregon && orCams
            // a camera image is both "cams" and "traffic" — gated by everything.
            Purpose.OREGON_CAM_IMAGE -> traffic && oregon && orCams && liveCams
            Purpose.TRAFFIC_WA_WZ -> traffic && waWz
            Purpose.TRAFFIC_ID_WZ -> traffic && idWz
            Purpose.TRAFFIC_CT -> traffic && connecticut
            Purpose.CT_CAM_LIST -> traffic && connecticut && ctCams
            Purpose.CT_CAM_IMAGE -> traffic && connecticut && ctCams && liveCams
            Purpose.TRAFFIC_NY -> traffic && newYork
            Purpose.NY_CAM_LIST -> traffic && newYork && nyCams
            Purpose.NY_CAM_IMAGE -> traffic && newYork && nyCams && liveCams
            Purpose.TRAFFIC_MN -> traffic && minnesota
            Purpose.MN_CAM_LIST -> traffic && minnesota && mnCams
            Purpose.MN_CAM_IMAGE -> traffic && minnesota && mnCams && liveCams
        }

    /** Any out-of-state flag on (WA, ID, OR, CT, NY, or Minnesota). */
    val outOfStateOn: Boolean get() = trafficOn && (oregon || waWz || idWz || connecticut || newYork || minnesota)
    /** A west-coast flag is on (WA, ID, OR). */
    val westOn: Boolean get() = trafficOn && (oregon || waWz || idWz)
    /** An east-coast flag is on (CT, NY). */
    val eastOn: Boolean get() = trafficOn && (connecticut || newYork)
    /** A Central/Midwest flag is on (Minnesota). */
    val midwestOn: Boolean get() = trafficOn && minnesota
    /** Live-camera fetches allowed (master + liveCams). */
    val liveCamsOn: Boolean get() = master && liveCams
    /** Master traffic umbrella (any traffic layer). */
    val trafficOn: Boolean get() = master && traffic

    // Persist as one compact string of 17 bits, in constructor order.
    fun encode(): String = listOf(
        master, liveCams, traffic,
        chp, lanes, chains, signs,
        oregon, orCams, waWz, idWz,
        connecticut, ctCams, newYork, nyCams, minnesota, mnCams
    ).joinToString("") { if (it) "1" else "0" }

    companion object {
        // Accepts the shorter 7-, 11- and 15-bit widths as well as the current
        // 17 bits; fields a width lacks keep their default. Anything else
        // decodes to the defaults.
        fun decode(s: String?): OnlinePrefs {
            // Only 7, 11, 15 or 17 characters of '0'/'1' decode. A 16-character string, or one
            // containing '2', yields all defaults rather than a partial mix.
            if (s == null || s.length !in setOf(7, 11, 15, 17) ||
                !s.all { it == '0' || it == '1' }
            ) return OnlinePrefs()
            val b = s.map { it == '1' }
            val base = OnlinePrefs(
                master = b[0], liveCams = b[1], traffic = b[2],
                chp = b[3], lanes = b[4], chains = b[5], signs = b[6]
            )
            // Each width is a prefix of the next, so new fields may only be appended at the end.
            // "1111111" keeps oregon false and orCams true from the defaults.
            if (b.size == 7) return base                       // legacy: 7 bits
            val withWz = base.copy(
                oregon = b[7], orCams = b[8], waWz = b[9], idWz = b[10]
            )
            if (b.size == 11) return withWz                     // longer-legacy: 11 bits
            val withCt = withWz.copy(
                connecticut = b[11], ctCams = b[12], newYork = b[13], nyCams = b[14]
            )
            if (b.size == 15) return withCt                     // 15 bits
            // Bit order here must match encode(). The defaults encode as "11011100100010101".
            return withCt.copy(minnesota = b[15], mnCams = b[16]) // current: 17 bits
        }
    }
}

// Refusal text for the CTroads and 511NY key save paths.
const val CT_KEY_HINT =
    "That doesn't look like a CTroads developer key (16–128 letters/digits). Nothing was saved."
const val NY_KEY_HINT =
    "That doesn't look like a 511NY developer key (16–128 letters/digits). Nothing was saved."
