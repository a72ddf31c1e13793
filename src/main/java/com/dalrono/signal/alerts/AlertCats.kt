package com.dalrono.signal.alerts

import com.dalrono.signal.map.CamGroup
import com.dalrono.signal.map.CamLayer
import com.dalrono.signal.map.CameraPoint

/** Human wording + the pad to use for a camera. */
object AlertCats {
    /** Priority order for choosing the notification "lead" (most specific first). */
    val ORDER = listOf(CamGroup.LADOT_LIVE, CamGroup.RED_LIGHT,
        CamGroup.OSM_FLOCK, CamGroup.OSM_OTHER, CamGroup.LADOT_BUILD, CamGroup.CALTRANS)

    /**
     * Lower sorts first. A group missing from ORDER would get -1 and outrank every listed group.
     */
    fun priority(g: CamGroup): Int = ORDER.indexOf(g)

    fun noun(g: CamGroup): String = when (g) {
        CamGroup.LADOT_LIVE -> "LADOT speed camera (Warning Live)"
        // Site that must not read as an operating camera.
        CamGroup.LADOT_BUILD -> "LADOT speed camera site (Under Construction, not listed as operating)"
        CamGroup.RED_LIGHT -> "red-light camera (official city list)"
        CamGroup.OSM_FLOCK -> "community-reported ALPR (Flock-tagged)"
        CamGroup.OSM_OTHER -> "community-reported ALPR (other/untagged)"
        CamGroup.CALTRANS -> "Caltrans highway traffic CCTV"
    }

    /** City-bearing nouns for the city layers; everything else falls back to the
     *  group-only [noun]. */
    fun noun(p: CameraPoint): String = when {
        // Only the LADOT_LIVE group reads as operating; any other group on a city speed layer
        // reads as not yet operating.
        p.layer == CamLayer.SPEED_CITY && p.group == CamGroup.LADOT_LIVE ->
            "${p.city} speed camera (operating)"
        p.layer == CamLayer.SPEED_CITY -> "${p.city} speed camera site (not yet operating)"
        p.layer == CamLayer.RED_LIGHT -> "${p.city} red-light camera (official list)"
        else -> noun(p.group)
    }

    // Pad (meters) by layer.
    fun padM(l: CamLayer): Int = when (l) {
        // These defaults match the margins quoted by precisionText, e.g. LADOT ±~50 m and Caltrans
        // ±~25 m.
        CamLayer.LADOT -> 50
        CamLayer.SPEED_CITY -> 50
        CamLayer.RED_LIGHT -> 40
        CamLayer.OSM_ALPR -> 10
        CamLayer.CALTRANS -> 25
    }

    /** Per-point padding wins over the layer default. */
    fun padM(p: CameraPoint): Int = p.padM ?: padM(p.layer)

    /** Per-layer precision phrasing for the privacy screen. */
    fun precisionText(l: CamLayer): String = when (l) {
        CamLayer.LADOT -> "one official point per system (±~50 m)"
        CamLayer.SPEED_CITY, CamLayer.RED_LIGHT -> "official city list"
        CamLayer.OSM_ALPR -> "community-mapped point"
        CamLayer.CALTRANS -> "published point (±~25 m)"
    }

    /** Precision for a specific camera. */
    fun precisionText(p: CameraPoint): String = when {
        // Quotes the same pad used for alerting, e.g. a RED_LIGHT point without its own padM reads
        // ±~40 m.
        p.layer == CamLayer.SPEED_CITY || p.layer == CamLayer.RED_LIGHT ->
            if (p.derived) "placed by EzRadar from the city's published description " +
                "(±~${padM(p)} m)"
            else "official city point/intersection (±~${padM(p)} m)"
        else -> precisionText(p.layer)
    }
}
