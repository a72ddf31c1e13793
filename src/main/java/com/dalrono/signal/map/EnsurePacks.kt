package com.dalrono.signal.map

import android.content.Context

internal fun ensurePacks(context: Context) {
    // PackStore gets the application context, never a passed-in Activity.
    PackStore.ensure(context.applicationContext)
}
