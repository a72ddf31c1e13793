/*
 * Captures a full argument set for mapScreenContent20 so that the same call can be made again
 * later with a new Composer and flags. The constructor stores each value in a read-only property.
 * invoke, its one method, passes all of them back in their original order and then appends the
 * composer and flags it receives. Nothing is checked or changed on the way through.
 */
package com.dalrono.signal.map

import androidx.compose.runtime.Composer
import com.dalrono.signal.alerts.AlertSettings
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.online.TrafficState
import com.dalrono.signal.ui.CompassReading

class MapScreenRestart20(
    val layers: MapLayers,
    val onLayersChange: Function1<*, *>,
    val stamp: Long,
    val firstPair: Pair<*, *>,
    val value: Double?,
    val secondPair: Pair<*, *>,
    val goTarget: GoTarget,
    val onGoTarget: Function1<*, *>,
    val thirdPair: Pair<*, *>,
    val alertSettings: AlertSettings,
    val onAlertSettingsChange: Function1<*, *>,
    val onSelect: Function1<*, *>,
    val text: String,
    val onOpen: Function0<*>,
    val onDismiss: Function0<*>,
    val count: Int,
    val onlinePrefs: OnlinePrefs,
    val trafficState: TrafficState,
    val enabled: Boolean,
    val compassReading: CompassReading,
    val aheadUi: AheadUi,
    val fraction: Float?,
    val onEvent: Function2<*, *, *>,
    val onAction: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, flags: Int) {
        // changed, changed1, changed2 and defaults go through exactly as captured; only the
        // trailing composer and flags can differ between calls.
        mapScreenContent20(layers, onLayersChange, stamp, firstPair, value, secondPair, goTarget, onGoTarget, thirdPair, alertSettings, onAlertSettingsChange, onSelect, text, onOpen, onDismiss, count, onlinePrefs, trafficState, enabled, compassReading, aheadUi, fraction, onEvent, onAction, changed, changed1, changed2, defaults, composer, flags)
    }
}
