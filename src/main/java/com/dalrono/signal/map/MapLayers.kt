package com.dalrono.signal.map

/**
 * Independent layer toggles for the multi-agency map. Each [CamGroup] is gated by
 * its own flag; `osm` gates the OSM-derived pins (`OSM_FLOCK`/`OSM_OTHER`), further
 * narrowed by [osmFlockOnly] and [osmHideRetail].
 *
 * [redLight] defaults ON.
 */
data class MapLayers(
    val ladotLive: Boolean = true,
    val ladotBuild: Boolean = true,
    val osm: Boolean = false,
    val osmFlockOnly: Boolean = false,
    val osmHideRetail: Boolean = false,
    val caltrans: Boolean = false,
    val redLight: Boolean = true,
) {
    /**
     * The when has no else branch, so each CamGroup value needs its own branch here.
     */
    fun shows(p: CameraPoint): Boolean = when (p.group) {
        CamGroup.LADOT_LIVE -> ladotLive
        CamGroup.LADOT_BUILD -> ladotBuild
        // OSM pins need osm on; flockOnly then drops untagged pins and hideRetail drops
        // "private_retail" operators, and both filters must pass.
        CamGroup.OSM_FLOCK, CamGroup.OSM_OTHER -> osm && (!osmFlockOnly || p.flockTagged) &&
            (!osmHideRetail || p.operatorClass != "private_retail")
        CamGroup.CALTRANS -> caltrans
        CamGroup.RED_LIGHT -> redLight
    }

    /**
     * 7-character string of '0'/'1', one per flag in property order.
     */
    fun encode(): String =
        listOf(ladotLive, ladotBuild, osm, osmFlockOnly, osmHideRetail, caltrans, redLight)
            .joinToString("") { if (it) "1" else "0" }

    companion object {
        /**
         * Inverse of [encode] on 7-character input; 6-character strings keep
         * the default [redLight] (ON), empty/null/garbage falls back to
         * [MapLayers] defaults.
         */
        fun decode(s: String?): MapLayers {
            // One bad character or a wrong length resets every flag to defaults rather than
            // keeping a partial decode.
            if (s == null || s.length !in 6..7 || s.any { it != '0' && it != '1' }) {
                return MapLayers()
            }
            // For example, "1010001" turns on ladotLive, osm and redLight.
            val b = s.map { it == '1' }
            return MapLayers(
                b[0], b[1], b[2], b[3], b[4], b[5],
                if (b.size > 6) b[6] else MapLayers().redLight,
            )
        }
    }
}
