package com.dalrono.signal.map

import androidx.compose.runtime.MutableState
import kotlin.Pair
import kotlin.Triple

internal fun initViewport(
  wPx: Float,
  hPx: Float,
  density: Float,
  initialCenter: Pair<Double, Double>?,
  initialZoom: Double?,
  vp: MutableState<Viewport?>,
  savedView: MutableState<Triple<Double, Double, Double>?>,
) {
  // Reuse the current viewport or the saved view, resized to the canvas. Without either, start
  // from the city overview with the optional initial center and zoom applied.
  val base = vp.value ?: (savedView.value?.let { Viewport(it.first, it.second, it.third, wPx, hPx, density) })
  // Initial center and zoom apply only when there is no current viewport and no saved view.
  vp.value = if (base == null) {
    val overview = Viewport.cityOverview(wPx, hPx, density)
    // first is longitude and second latitude, matching Mercator.x(lon) and Mercator.y(lat).
    val start = initialCenter?.let { overview.copy(cx = Mercator.x(it.first), cy = Mercator.y(it.second)) } ?: overview
    initialZoom?.let { start.copy(zoom = it) } ?: start
  } else {
    // A resize changes only the size and keeps center and zoom.
    base.copy(w = wPx, h = hPx)
  }
}
