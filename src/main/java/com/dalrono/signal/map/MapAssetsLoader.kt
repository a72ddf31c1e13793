package com.dalrono.signal.map

import android.content.Context

/** Null on any failure. */
internal fun loadMapAssets(context: Context): Pair<Basemap, CameraData>? =
    runCatching { MapAssets.load(context) }.getOrNull()
