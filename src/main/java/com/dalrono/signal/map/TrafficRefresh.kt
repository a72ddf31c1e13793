/*
 * Drives the traffic layer state: an override skips all work, a disabled layer clears both repo
 * and state, and an app not in the foreground does nothing. Otherwise, after a short initial
 * delay, it loops without end, first marking the state as loading and then replacing it with the
 * repo's refresh result computed on the IO dispatcher.
 */
package com.dalrono.signal.map

import androidx.compose.runtime.MutableState
import com.dalrono.signal.online.GeoBox
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.online.TrafficRepo
import com.dalrono.signal.online.TrafficState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Obnovuje dopravní vrstvu pro aktuální výřez mapy každých 5 minut, dokud je
 * aplikace v popředí. Při vypnuté vrstvě vyprázdní cache i stav.
 */
internal suspend fun refreshTraffic(
    trafficOverride: TrafficState?,
    online: OnlinePrefs, trafficRepo: TrafficRepo, foreground: Boolean,
    traffic: MutableState<TrafficState>, viewDistricts: Pair<List<Int>, Boolean>,
    viewGeo: GeoBox?,
) {
    if (trafficOverride != null) return
    if (!online.trafficOn) { trafficRepo.clear(); traffic.value = TrafficState(); return }
    if (!foreground) return
    delay(800)
    while (true) {
        traffic.value = traffic.value.copy(loading = true)
        traffic.value = withContext(Dispatchers.IO) {
            val (jds, incl) = viewDistricts
            // The geographic view box is passed only when outOfStateOn is set; otherwise view is
            // null.
            trafficRepo.refresh(
                jds, incl, view = if (online.outOfStateOn) viewGeo else null)
        }
        delay(5 * 60_000)
    }
}
