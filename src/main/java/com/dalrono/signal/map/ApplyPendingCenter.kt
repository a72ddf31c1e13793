package com.dalrono.signal.map

import androidx.compose.runtime.MutableState
import kotlin.math.max

/** Moves the view to a pending Go-to target (at the target's zoom, or at least [zoomFor]'s),
 * clamped to [panBox], then clears the pending target. */
internal fun applyPendingCenter(
  pendingCenter: MutableState<GoTarget?>,
  v: Viewport,
  panBox: WorldBox,
  vp: MutableState<Viewport?>,
) {
  // An explicit target zoom may zoom out; otherwise the view only zooms in: current 15 with
  // zoomFor 12 keeps 15.
  pendingCenter.value?.let { target ->
    vp.value = v.copy(
      cx = Mercator.x(target.lon),
      cy = Mercator.y(target.lat),
      zoom = target.zoom ?: max(v.zoom, zoomFor(target)),
    ).clampTo(panBox)
    // Cleared so the same target isn't applied again.
    pendingCenter.value = null
  }
}
