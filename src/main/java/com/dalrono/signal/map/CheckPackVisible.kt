package com.dalrono.signal.map

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the packs for the visible area on the IO dispatcher and returns [PackStore.load]'s result. */
internal suspend fun checkPackVisible(v: Viewport): Boolean =
  withContext(Dispatchers.IO) { PackStore.load(v.visible(0f)) }
