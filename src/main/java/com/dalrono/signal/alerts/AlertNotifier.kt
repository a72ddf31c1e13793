/*
 * Builds the Android notification channels and notifications for camera alerts: one low-importance
 * status channel, one high-importance channel per tone that plays that tone's raw resource, and
 * one high-importance silent channel. Channels have to exist before anything is posted to them, so
 * problems and test call ensureChannels themselves. The status and alert notifications both send
 * taps to MainActivity through openApp and carry the Stop action from stopPi. Alerts and test
 * alerts pass their channel id to publicVersion, so the lock-screen copy uses the same channel.
 */
package com.dalrono.signal.alerts

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalrono.signal.R
import com.dalrono.signal.map.CamGroup
import com.dalrono.signal.ui.MainActivity

/** Notification factory for camera alerts.
 *
 *  - A low-importance, silent status channel for the foreground service, one
 *    high-importance channel per [Tone], and a silent high-importance channel.
 *    [ensureChannels] creates them and is safe to call repeatedly.
 *  - Alerts and test alerts are private on the lock screen and carry a
 *    generic [publicVersion] so camera details are hidden there.
 *  - Every alert and the status notification carry a Stop action. */
internal object AlertNotifier {

    /**
     * Fixed ids: posting again under the same id replaces the earlier notification, so at most one
     * status, one alert and one test notification are shown at a time.
     */
    const val ID_STATUS = 80
    const val ID_ALERT = 81
    const val ID_TEST = 82

    fun toneUri(ctx: Context, t: Tone): Uri = Uri.Builder()
        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(ctx.packageName)
        .appendPath("raw")
        .appendPath(t.raw)
        .build()

    /** Creates or updates all alert channels. Safe to call repeatedly. */
    fun ensureChannels(ctx: Context) {
        // Without the notification service, no channel is created.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val soundAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Android keeps a user's changes to an existing channel and only refreshes its name and
        // description here, so sound or importance changes in this method reach fresh installs
        // only.
        nm.createNotificationChannel(
            NotificationChannel("cam_alert_status",
                "Camera alerts: running",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while camera alerts are on, with a Stop button"
                setSound(null, null)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
        // Each Tone gets its own channel id from AlertChannels.forTone, because a channel's sound
        // is fixed per channel.
        for (t in Tone.entries) {
            nm.createNotificationChannel(
                NotificationChannel(AlertChannels.forTone(t),
                    "Camera alert \u00b7 ${t.label}",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description =
                        "Near a reported camera, using the ${t.label} tone. You can change " +
                            "the sound here; EzRadar follows these settings."
                    setSound(toneUri(ctx, t), soundAttrs)
                    enableVibration(true)
                    // PRIVATE on the channel lets the lock screen show a notification's public
                    // version instead of its content.
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
            )
        }
        // Used by test when no tone is given.
        nm.createNotificationChannel(
            NotificationChannel("cam_alert_silent",
                "Camera alert \u00b7 silent",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Used when alerts are muted or several come quickly (no sound)"
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        )
    }

    /** Lists settings that could block or silence alerts, each with a message
     *  for the user and an intent to the matching Android settings screen. */
    fun problems(ctx: Context, s: AlertSettings): List<Pair<String, Intent>> {
        val out = mutableListOf<Pair<String, Intent>>()
        val notifApp = NotificationManagerCompat.from(ctx)
        val appSettings = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)

        // When notifications are off for the whole app, the per-channel checks add nothing, so
        // this is the only problem reported.
        if (!notifApp.areNotificationsEnabled()) {
            out += "Notifications are off for EzRadar: alerts can't pop up or sound " +
                "while EzRadar is minimized." to appSettings
            return out
        }
        // Creates the channels first so getNotificationChannel can find them; on a fresh install
        // every check would otherwise be skipped by the continue below.
        ensureChannels(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return out
        // Checks only channels that are actually used: the tone of each enabled group, each pin's
        // tone and the status channel. distinct means two groups sharing a tone produce one check
        // and one message.
        val neededChannels = buildList {
            CamGroup.entries.filter { s.cat(it).on }.forEach { add(AlertChannels.forTone(s.cat(it).tone)) }
            s.pins.values.mapNotNull { it.tone }.forEach { add(AlertChannels.forTone(it)) }
            add("cam_alert_status")
        }.distinct()
        for (id in neededChannels) {
            // A channel that still can't be found is skipped without a message.
            val ch = nm.getNotificationChannel(id) ?: continue
            val chIntent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, id)
            // Only the first matching case is reported, so a blocked channel shows just "blocked".
            // The status channel is low-importance and silent by design, so it is checked only for
            // being blocked.
            when {
                ch.importance == NotificationManager.IMPORTANCE_NONE ->
                    out += "Channel \"${ch.name}\" is blocked in Android settings." to chIntent
                id != "cam_alert_status" && ch.importance < NotificationManager.IMPORTANCE_HIGH ->
                    out += "Channel \"${ch.name}\" won't pop up (importance lowered in Android settings)." to chIntent
                id != "cam_alert_status" && ch.sound == null ->
                    out += "Channel \"${ch.name}\" has no sound set in Android settings." to chIntent
            }
        }
        // INTERRUPTION_FILTER_ALL means nothing is filtered, and the priority, none and alarms
        // filters are all larger values. UNKNOWN is smaller, so it is not reported.
        if (nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL) {
            out += "Do Not Disturb is on: Android may silence or hide alerts. EzRadar " +
                "doesn't override it." to Intent(Settings.ACTION_ZEN_MODE_PRIORITY_SETTINGS)
        }
        return out
    }

    /**
     * Request codes 30 and 31 keep the plain and camera intents apart. Extras don't make
     * PendingIntents distinct, so FLAG_UPDATE_CURRENT overwrites camKey: tapping an older alert
     * opens the camera of the most recent one.
     */
    private fun openApp(ctx: Context, camKey: String?): PendingIntent =
        PendingIntent.getActivity(
            ctx, if (camKey != null) 31 else 30,
            Intent(ctx, MainActivity::class.java)
                .setAction(if (camKey != null) "com.dalrono.signal.SHOW_CAMERA" else Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .also { if (camKey != null) it.putExtra("camKey", camKey) },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Sends the STOP action to CameraAlertService. The intent never varies, so every notification
     * shares this one PendingIntent.
     */
    private fun stopPi(ctx: Context): PendingIntent =
        PendingIntent.getService(
            ctx, 32,
            Intent(ctx, CameraAlertService::class.java).setAction("com.dalrono.signal.alerts.STOP"),
            PendingIntent.FLAG_IMMUTABLE)

    /** The ongoing, silent foreground-service status notification with a Stop action. */
    fun status(ctx: Context, run: AlertRun, s: AlertSettings): Notification {
        // The headline depends on the gate reason and on whether any alert category is on, and it
        // is repeated in the short and expanded text.
        val headline = AlertText.status(run.gate, s.anyOn())
        // Ongoing, only-alert-once and silent, so the frequent updates neither sound nor can be
        // swiped away. FOREGROUND_SERVICE_IMMEDIATE asks the system to show it at once instead of
        // deferring it.
        return NotificationCompat.Builder(ctx, "cam_alert_status")
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle("EzRadar camera alerts ON")
            .setContentText("$headline \u00b7 radius ${s.radiusM} m")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "$headline \u00b7 radius ${s.radiusM} m. Uses GPS while on, including when " +
                    "EzRadar is minimized or the screen is off. Reported locations from static " +
                    "data; not live. Tap Stop to end."))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(openApp(ctx, null))
            .addAction(0, "Stop camera alerts", stopPi(ctx))
            .build()
    }

    /** Redacted public version shown on the lock screen: generic text only. */
    private fun publicVersion(ctx: Context, channelId: String): Notification =
        NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle("EzRadar")
            .setContentText("Camera alert (details hidden on the lock screen)")
            .build()

    /**
     * Builds the notification for one alert event. Its channel, and so its sound, is chosen by
     * AlertChannels.forEvent. It auto-cancels on tap, disappears after 90 s, and a tap opens the
     * app on the event's primary camera.
     */
    fun alert(ctx: Context, e: AlertEvent, asOf: String?): Notification {
        val channelId = AlertChannels.forEvent(e)
        // The same body is used as both the collapsed and the expanded text.
        val body = AlertText.body(e, asOf)
        return NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle(AlertText.title(e))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion(ctx, channelId))
            .setAutoCancel(true)
            .setTimeoutAfter(90_000L)
            .setContentIntent(openApp(ctx, e.primary.key))
            .addAction(0, "Stop camera alerts", stopPi(ctx))
            .build()
    }

    /** Posts a one-off test alert. False when notifications are blocked at the
     *  app level or posting fails, so the caller can show a message instead. */
    fun test(ctx: Context, t: Tone?): Boolean {
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false
        ensureChannels(ctx)
        // A null tone selects the silent channel, and the title then reads "Test: silent".
        val channelId = t?.let(AlertChannels::forTone) ?: "cam_alert_silent"
        val n = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle("Test: ${t?.label ?: "silent"}")
            .setContentText("This is how a camera alert will sound with this tone.")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion(ctx, channelId))
            .setAutoCancel(true)
            .setTimeoutAfter(8_000L)
            .build()
        // Any exception thrown while posting becomes false instead of propagating to the caller.
        return runCatching { NotificationManagerCompat.from(ctx).notify(ID_TEST, n) }.isSuccess
    }
}
