/*
 * Stores and restores AheadUi in a private SharedPreferences file; load falls back to default
 * choices if reading throws.
 */
package com.dalrono.signal.map

import android.content.Context
import android.content.SharedPreferences

/** Persists the view choices across launches. */
object AheadPrefs {
    private const val FILE = "ahead_ui"
    private fun p(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun load(ctx: Context): AheadUi = runCatching {
        val s = p(ctx)
        // A missing zoom key loads as null, meaning automatic zoom.
        AheadUi(
            northUp = s.getBoolean("northUp", false),
            keepScreenOn = s.getBoolean("keepOn", true),
            manualZoom = if (s.contains("zoom")) s.getFloat("zoom", 16f).toDouble() else null,
        )
    }.getOrDefault(AheadUi())

    fun save(ctx: Context, u: AheadUi) {
        // Null manualZoom removes the key, so load returns automatic zoom instead of a stale
        // value.
        p(ctx).edit().putBoolean("northUp", u.northUp)
            .putBoolean("keepOn", u.keepScreenOn)
            .apply { u.manualZoom?.let { putFloat("zoom", it.toFloat()) } ?: remove("zoom") }
            .apply()
    }
}
