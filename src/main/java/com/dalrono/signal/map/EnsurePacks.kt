package com.dalrono.signal.map

import android.content.Context

/** Asks [PackStore] to make the map pack available when the map opens; any failure is ignored. */
internal fun ensurePacks(context: Context) {
  // Passes the application context, not the caller's; exceptions never reach the caller.
  runCatching { PackStore.ensure(context.applicationContext) }
}
