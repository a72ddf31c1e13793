/*
 * Holds one alert decision from AlertEngine.onFix, about its primary camera.
 */
package com.dalrono.signal.alerts

import com.dalrono.signal.map.CameraPoint

/**
 * tone is null only when muted; extra counts the other alerting cameras.
 */
data class AlertEvent(
    val primary: CameraPoint, val distanceM: Double, val accuracyM: Float,
    val extra: Int, val tone: Tone?, val silent: Boolean,
)
