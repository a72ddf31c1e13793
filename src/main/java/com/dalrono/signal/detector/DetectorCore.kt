/*
 * Converts ESP alert tables into display alerts, skipping entries flagged junk.
 */
package com.dalrono.signal.detector

/**
 * A non-positive frequency becomes null, and strength is the stronger of the front and rear
 * readings.
 */
fun EspAlert.toDetectorAlert(): DetectorAlert = DetectorAlert(
    band = band,
    freqMHz = freqMHz.takeIf { it > 0 },
    direction = direction,
    strength = maxOf(front, rear),
    priority = priority,
    photo = Esp.PHOTO_TYPES[photoType],
)

fun List<EspAlert>.toDetectorTable(): List<DetectorAlert> = filterNot { it.junk }.map { it.toDetectorAlert() }
