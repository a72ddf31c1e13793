package com.dalrono.signal.map

// Recompose-scope restart for trafficRow: calls it again with the captured arguments.
class TrafficRowRestart(
    private val trafficState: com.dalrono.signal.online.TrafficState,
    private val lat: Double,
    private val lon: Double,
    private val label: String,
    private val timeMillis: Long,
    private val chpStale: Boolean,
    private val onRefresh: () -> Unit,
    private val onPick: (com.dalrono.signal.online.TrafficItem) -> Unit,
    private val onDismiss: () -> Unit,
    private val changed: Int,
) : (androidx.compose.runtime.Composer, Int) -> Any? {
    /**
     * Values go back in trafficRow's parameter order; lat and lon, and onRefresh and onDismiss,
     * share types, so a swapped field still compiles.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, flags: Int): Any? = trafficRow(trafficState, lat, lon, label, timeMillis, chpStale, onRefresh, onPick, onDismiss, changed, composer, flags)
}
