package com.dalrono.signal.map

import androidx.compose.ui.graphics.Color
import com.dalrono.signal.online.TrafficKind
import com.dalrono.signal.ui.Tac

/** Map, list and switch-row colour of a traffic item's kind. */
fun color(k: TrafficKind): Color = when (k) {
    TrafficKind.CRASH -> Tac.red
    TrafficKind.HAZARD, TrafficKind.INCIDENT -> Tac.amber
    TrafficKind.CLOSURE -> Tac.magenta
    TrafficKind.LANE_CLOSURE, TrafficKind.WORK_ZONE -> Tac.violet
    TrafficKind.CHAIN, TrafficKind.ROAD_REPORT -> Tac.cyan
    TrafficKind.SIGN, TrafficKind.OTHER -> Tac.gray
    TrafficKind.CAMERA -> Tac.green
}
