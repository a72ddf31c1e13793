package com.dalrono.signal.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Opens the system page for unknown-tracker alerts: tries the Safety Center
 *  first and falls back to the general top-level Settings page. */
object UnknownTrackerSettings {
    fun open(ctx: Context) {
        // Order is priority: the first intent that starts wins.
        val candidates = listOf(
            Intent("android.settings.SAFETY_CENTER"),
            Intent(Settings.ACTION_SETTINGS)
        )
        for (intent in candidates) {
            try {
                // NEW_TASK allows a non-Activity context; if every candidate throws, nothing
                // opens.
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (e: Exception) {
                // Not available on this device; try the next candidate.
            }
        }
    }
}
