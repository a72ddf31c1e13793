/*
 * Persists AlertSettings as a single encoded string under one key in a private preferences file,
 * restoring it with decode and writing it with encode. save also pushes the settings to
 * CameraAlertBus.settings so in-process observers see the change right away. listen and unlisten
 * attach change listeners to this same file.
 */
package com.dalrono.signal.alerts

import android.content.Context
import android.content.SharedPreferences

/** Stores the alert settings as one encoded string in shared preferences. */
object AlertPrefs {
    private const val FILE = "camera_alerts"
    private const val KEY = "settings"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * decode receives null when nothing has been saved yet.
     */
    fun load(ctx: Context): AlertSettings =
        AlertSettings.decode(prefs(ctx).getString(KEY, null))

    fun save(ctx: Context, s: AlertSettings) {
        // apply writes to disk in the background, so the bus value is set before the write
        // finishes.
        prefs(ctx).edit().putString(KEY, s.encode()).apply()
        // Publish the new settings to in-app observers.
        CameraAlertBus.settings.value = s
    }

    fun listen(ctx: Context, l: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs(ctx).registerOnSharedPreferenceChangeListener(l)

    fun unlisten(ctx: Context, l: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs(ctx).unregisterOnSharedPreferenceChangeListener(l)
}
