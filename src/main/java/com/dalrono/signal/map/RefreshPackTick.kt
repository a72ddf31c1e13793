package com.dalrono.signal.map

import androidx.compose.runtime.MutableIntState

/** When a pack is present and the view is at zoom 13 or closer, loads the visible packs and bumps
 * [packTick] if the load reports true. */
internal suspend fun refreshPackTick(v: Viewport, packTick: MutableIntState) {
  // Without a pack or below zoom 13, no IO load runs and packTick stays unchanged.
  if (PackStore.pack != null && v.zoom >= 13.0) {
    if (checkPackVisible(v)) packTick.intValue = packTick.intValue + 1
  }
}
