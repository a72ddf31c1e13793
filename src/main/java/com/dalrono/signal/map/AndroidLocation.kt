package com.dalrono.signal.map

import android.location.Location
import android.os.Build

/** Map an android Location to a [Fix]. */
fun Location.toFix(): Fix = Fix(
  lat = latitude,
  lon = longitude,
  accuracyM =
    if (hasAccuracy()) accuracy
    else null,
  elapsedNanos = elapsedRealtimeNanos,
  provider = provider ?: "?",
  bearingDeg =
    if (hasBearing()) bearing
    else null,
  speedMps =
    if (hasSpeed()) speed
    else null,
  bearingAccDeg =
    if (hasBearingAccuracy()) bearingAccuracyDegrees
    else null,
  // API 31 added Location.isMock.
  mock = if (Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider,
)
