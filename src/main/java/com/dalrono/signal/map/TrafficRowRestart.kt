package com.dalrono.signal.map

// Recompose-scope restart for trafficRow: calls it again with the captured arguments.
class TrafficRowRestart(
    private val trafficState: com.dalrono.signal.online.TrafficState,
    private val lat: Double,
    private val lon: Double,
    private val label: String,
    private val timeMillis: Long,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val onPick: (com.dalrono.signal.online.TrafficItem) -> Unit,
    private val onDismiss: () -> Unit,
    private val index: Int,
) : (androidx.compose.runtime.Composer, Int) -> Any? {
    /**
     * Values go back in trafficRow's parameter order; lat and lon, and onClick and onDismiss,
     * share types, so a swapped field still compiles.
     */
    override fun invoke(p1: androidx.compose.runtime.Composer, p2: Int): Any? = trafficRow(trafficState, lat, lon, label, timeMillis, enabled, onClick, onPick, onDismiss, index, p1, p2)
}
