package com.dalrono.signal.map

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dalrono.signal.online.CamListStore
import com.dalrono.signal.online.Online
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.ui.MonoSmall
import com.dalrono.signal.online.TrafficKind
import com.dalrono.signal.ui.Tac
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The online switches (About and the map's Layers): master, live cameras with the camera-list
 * refresh, the traffic layer with its California sources, and the other states. Each change goes
 * to [onChange] as a whole new [OnlinePrefs].
 */
@Composable
internal fun OnlineSwitches(prefs: OnlinePrefs, onChange: (OnlinePrefs) -> Unit, camList: CamListStore?) {
    val p = prefs
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<String?>(null) }
    SwitchRowPublic("Online features", p.master, Tac.green, true) { onChange(p.copy(master = it)) }
    SwitchRowPublic("Live camera views", p.liveCams, Tac.cyan, p.master) { onChange(p.copy(liveCams = it)) }
    if (camList != null) {
        TextButton(
            onClick = { scope.launch { OnlineSwitchesRefresh(camList, refreshing, result).invoke(this) } },
            enabled = p.liveCamsOn && refreshing.value == null,
        ) { Text("Refresh camera list") }
        (refreshing.value ?: result.value)?.let { Text(it, style = MonoSmall) }
    }
    SwitchRowPublic("Traffic layer", p.traffic, Tac.amber, p.master) { onChange(p.copy(traffic = it)) }
    SwitchRowPublic("   CHP incidents", p.chp, color(TrafficKind.CRASH), p.trafficOn) { onChange(p.copy(chp = it)) }
    SwitchRowPublic("   Caltrans lane closures", p.lanes, color(TrafficKind.LANE_CLOSURE), p.trafficOn) { onChange(p.copy(lanes = it)) }
    SwitchRowPublic("   Caltrans chain controls", p.chains, color(TrafficKind.CHAIN), p.trafficOn) { onChange(p.copy(chains = it)) }
    SwitchRowPublic("   Caltrans message signs", p.signs, color(TrafficKind.SIGN), p.trafficOn) { onChange(p.copy(signs = it)) }
    val oregon by Online.oregonKey.status.collectAsState()
    val ct by Online.ctKey.status.collectAsState()
    val ny by Online.nyKey.status.collectAsState()
    OtherStatesSection(p, onChange, StateKeyStatus(oregon, ct, ny))
}

/** Local clock time of [ms], e.g. "14:05". */
internal fun pt(ms: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))
