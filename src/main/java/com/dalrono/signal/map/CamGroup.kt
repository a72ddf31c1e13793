package com.dalrono.signal.map

import androidx.compose.ui.graphics.Color
import com.dalrono.signal.ui.Tac

/** What a camera pin is, for the map legend, the layer toggles and the alert categories. */
enum class CamGroup(val label: String) {
    LADOT_LIVE("Speed camera (operating)"),
    LADOT_BUILD("Speed camera site (not operating)"),
    RED_LIGHT("Red-light camera"),
    OSM_FLOCK("ALPR (Flock-tagged)"),
    OSM_OTHER("ALPR (other)"),
    CALTRANS("Caltrans CCTV"),
}

/** Pin and legend colour of a camera group. */
fun color(g: CamGroup): Color = when (g) {
    CamGroup.LADOT_LIVE -> Tac.red
    CamGroup.LADOT_BUILD -> Tac.amber
    CamGroup.RED_LIGHT -> Tac.magenta
    CamGroup.OSM_FLOCK -> Tac.violet
    CamGroup.OSM_OTHER -> Tac.gray
    CamGroup.CALTRANS -> Tac.cyan
}
