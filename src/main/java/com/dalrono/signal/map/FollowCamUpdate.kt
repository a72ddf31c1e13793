package com.dalrono.signal.map

import androidx.compose.runtime.MutableState

/** Asks [FollowCam.center] for a viewport following the current location and mode; [vp] is only
 * written when it returns one. */
internal fun followCamUpdate(
  v: Viewport,
  loc: MutableState<LocUi>,
  mode: MutableState<FollowMode>,
  vp: MutableState<Viewport?>,
) {
  // A null result means no write, so vp keeps its current viewport.
  FollowCam.center(v, loc.value, mode.value)?.let { followed -> vp.value = followed }
}
