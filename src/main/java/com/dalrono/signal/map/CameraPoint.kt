/*
 * Holds one camera's position, classification, display text, detail and link pairs and optional
 * live info, and projects lon and lat to map coordinates once at construction.
 */
package com.dalrono.signal.map

import com.dalrono.signal.online.LiveCamInfo

/** One camera point. */
data class CameraPoint(
    val key: String,
    val layer: CamLayer,
    val group: CamGroup,
    val lon: Double,
    val lat: Double,
    val title: String,
    val subtitle: String,
    val status: String?,
    val flockTagged: Boolean,
    val operatorClass: String?,
    val details: List<Pair<String, String>>,
    val links: List<Pair<String, String>>,
    val flags: List<String> = emptyList(),
    val padM: Int? = null,
    val city: String = "",
    val county: String = "",
    val derived: Boolean = false,
    val live: LiveCamInfo? = null,
    val state: String = ""
) {
    // Projected map coordinates of lon/lat.
    val x: Double = Mercator.x(lon)
    /**
     * Body properties like x and y stay out of equals and hashCode, and copy recomputes them from
     * the new lon and lat.
     */
    val y: Double = Mercator.y(lat)
}
