/*
 * Runs a foreground service that feeds detector alert tables into one DetectorAlertEngine, from
 * either a V1Link or a timed simulated scenario. It mirrors the engine's notice and the link state
 * into DetectorHub and an ongoing status notification. Start intents pick the source, and each
 * start first tears down the previous source and resets the engine. It then restarts a single 500
 * ms ticker on the main looper, which advances the simulation, calls engine.onTick and
 * republishes. Alerts the engine reports as new get their own high-priority notification, and
 * ACTION_STOP or the end of a TEST scenario clears the hub, cancels both notifications and stops
 * the service.
 */
package com.dalrono.signal.detector

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalrono.signal.R
import com.dalrono.signal.ui.MainActivity

/**
 * Foreground service that owns the link to a radar detector (a V1, or the simulated
 * TEST source). It keeps the ongoing status notification up to date and posts an
 * alert notification when the detector reports a new alert. The phone never detects
 * a radar signal itself — alerts only come from what a detector reports.
 */
class DetectorLinkService : Service() {

    /**
     * The ticker is posted to, and reposts itself on, this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private var link: V1Link? = null
    private val engine = DetectorAlertEngine()

    /**
     * Steps of the running TEST scenario, or null when no simulation is active; the ticker checks
     * this to decide whether to advance a timeline.
     */
    private var simSteps: List<SimulatedDetector.Step>? = null
    /**
     * simStart is the wall-clock start of the scenario in ms, and simIdx is the index of the first
     * step not yet fed.
     */
    private var simStart = 0L
    private var simIdx = 0
    private var simName = ""

    // Drives the simulated timeline and keeps the ongoing status fresh.
    private val ticker = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            val sim = simSteps
            if (sim != null) {
                // Feeds every step whose offset has elapsed, catching up if ticks ran late; e.g.
                // with steps at 0, 1000 and 3000 ms and 1200 ms elapsed, steps 0 and 1 are fed in
                // one tick and simIdx is left at 2.
                while (simIdx < sim.size && now - simStart >= sim[simIdx].atMs) {
                    feed(sim[simIdx].table, now, simulated = true); simIdx++
                }
                // Once the last step has been fed, the scenario ends in that same tick and the
                // ticker is not rescheduled.
                if (simIdx >= sim.size) { stopAll("TEST finished"); return }
                // Re-feeds the latest step's table on every tick, so the engine keeps seeing that
                // table until the next step replaces it.
                if (simIdx > 0) feed(sim[simIdx - 1].table, now, simulated = true)
            }
            engine.onTick(now); publish()
            // Reposting with a 500 ms delay keeps one loop running until removeCallbacks is
            // called.
            main.postDelayed(this, 500)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Channels are created before any branch can post the status notification.
        ensureChannels(this)
        // Every branch returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent after killing it; an unrecognised action just stops it.
        when (intent?.action) {
            ACTION_STOP -> { stopAll("Stopped by you"); return START_NOT_STICKY }
            ACTION_START_SIM -> {
                foreground()
                val name = intent.getStringExtra(EXTRA_SCENARIO) ?: SimulatedDetector.scenarios.keys.first()
                // Removing pending callbacks before posting keeps a repeated start from running
                // two ticker loops at once.
                startSim(name); main.removeCallbacks(ticker); main.post(ticker)
                return START_NOT_STICKY
            }
            ACTION_START_V1 -> {
                foreground(); startV1(); main.removeCallbacks(ticker); main.post(ticker)
                return START_NOT_STICKY
            }
            else -> { stopSelf(); return START_NOT_STICKY }
        }
    }

    // On Android Q+ the service is promoted with the `connectedDevice` type; older
    // versions use the plain foreground call.
    private fun foreground() {
        // The first foreground notification uses whatever notice and link state DetectorHub
        // already holds, before the new source is set up.
        val notif = status(this, DetectorHub.notice.value, DetectorHub.link.value)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_STATUS, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(ID_STATUS, notif)
        }
    }

    private fun startV1() {
        // Stopping the old source and resetting the engine first keeps alerts from a previous link
        // or TEST run out of the new one.
        stopSources(); engine.reset()
        link = V1Link(
            this,
            onState = { s -> DetectorHub.link.value = s; DetectorHub.note(s.text); publish() },
            onTable = { e -> feed(e, System.currentTimeMillis(), simulated = false) },
            onData = { engine.onAlive(System.currentTimeMillis()) },
        ).also { it.start() }
    }

    private fun startSim(name: String) {
        stopSources(); engine.reset()
        // An unknown name falls back to the first scenario's steps, while simName and the
        // Simulated link state keep the requested name.
        simSteps = SimulatedDetector.scenarios[name] ?: SimulatedDetector.scenarios.values.first()
        simName = name; simStart = System.currentTimeMillis(); simIdx = 0
        DetectorHub.link.value = LinkState.Simulated(name)
        DetectorHub.note("TEST started: $name")
    }

    private fun feed(table: List<DetectorAlert>, now: Long, simulated: Boolean) {
        // The engine returns an alert only when it treats one in the table as new; publish runs
        // first, so the status notification is updated before the alert notification is posted.
        val fresh = engine.onTable(table, now, simulated)
        publish()
        if (fresh != null) alert(fresh, simulated)
    }

    private fun publish() {
        DetectorHub.notice.value = engine.notice
        // Any exception from posting is swallowed, so a failed notify cannot break the ticker or a
        // link callback.
        runCatching {
            NotificationManagerCompat.from(this).notify(ID_STATUS, status(this, engine.notice, DetectorHub.link.value))
        }
    }

    private fun alert(a: DetectorAlert, simulated: Boolean) {
        // Every alert reuses ID_ALERT, so a newer alert replaces the previous one; it dismisses on
        // tap and after 15 seconds.
        val n = NotificationCompat.Builder(this, CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle(if (simulated) "TEST · Radar alert (simulated)" else "Radar alert from your detector")
            .setContentText(a.bandText + if (simulated) " · not real" else " · reported by the detector, not the phone")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setTimeoutAfter(15_000)
            .setContentIntent(openApp(this))
            .build()
        runCatching { NotificationManagerCompat.from(this).notify(ID_ALERT, n) }
    }

    /**
     * Clearing simSteps makes the ticker skip the simulation branch; the link is stopped before
     * its reference is dropped.
     */
    private fun stopSources() { link?.stop(); link = null; simSteps = null }

    private fun stopAll(reason: String) {
        // Removing the ticker ends the 500 ms loop; the hub then falls back to an empty notice and
        // NoDetector, so observers see no link.
        stopSources(); engine.reset(); main.removeCallbacks(ticker)
        DetectorHub.notice.value = RadarNotice(); DetectorHub.link.value = LinkState.NoDetector
        DetectorHub.note(reason)
        runCatching { NotificationManagerCompat.from(this).cancel(ID_ALERT) }
        // STOP_FOREGROUND_REMOVE takes the status notification down along with the foreground
        // state before the service stops itself.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Stops the source and the ticker so nothing keeps posting to the handler after destruction.
     */
    override fun onDestroy() { stopSources(); main.removeCallbacks(ticker); super.onDestroy() }

    companion object {
        const val ACTION_START_V1 = "com.dalrono.signal.detector.START_V1"
        const val ACTION_START_SIM = "com.dalrono.signal.detector.START_SIM"
        const val ACTION_STOP = "com.dalrono.signal.detector.STOP"
        const val EXTRA_SCENARIO = "scenario"
        const val CH_STATUS = "detector_status"
        const val CH_ALERT = "detector_alert"
        const val ID_STATUS = 90
        const val ID_ALERT = 91

        fun startV1(ctx: Context) = start(ctx, Intent(ctx, DetectorLinkService::class.java).setAction(ACTION_START_V1))

        fun startSim(ctx: Context, scenario: String) =
            start(ctx, Intent(ctx, DetectorLinkService::class.java).setAction(ACTION_START_SIM).putExtra(EXTRA_SCENARIO, scenario))

        /**
         * Uses startService rather than startForegroundService, since the stop path never calls
         * startForeground.
         */
        fun stop(ctx: Context) =
            ctx.startService(Intent(ctx, DetectorLinkService::class.java).setAction(ACTION_STOP))

        private fun start(ctx: Context, i: Intent) = ctx.startForegroundService(i)

        /**
         * Called on every start command; re-creating an existing channel keeps the importance and
         * sound the user has set, and a null manager skips creation.
         */
        fun ensureChannels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CH_STATUS, "Radar detector link", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "While a radar detector (or the TEST source) is linked. Shows \"Radar use in progress\" while the detector reports an alert."
                    // The status channel is silent and unbadged, and it shows on the lock screen.
                    setSound(null, null); setShowBadge(false); lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
            nm.createNotificationChannel(
                NotificationChannel(CH_ALERT, "Radar detector alert", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "When your linked radar detector reports a new alert. The phone itself can't detect radar."
                })
        }

        /**
         * SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
         * stacking a new one; the status and alert notifications share this request code.
         */
        private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
            ctx, 90, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        fun status(ctx: Context, n: RadarNotice, l: LinkState): Notification {
            val stop = PendingIntent.getService(ctx, 92,
                Intent(ctx, DetectorLinkService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
            // While an alert is active or a detector is connected, the title comes from the
            // notice; otherwise it is the link state text, e.g. a TEST link with no alert shows
            // LinkState.Simulated's text.
            val title = if (n.active || l is LinkState.Connected) n.title else l.text
            // setOnlyAlertOnce keeps the 500 ms status refreshes from alerting again.
            return NotificationCompat.Builder(ctx, CH_STATUS)
                .setSmallIcon(R.drawable.ic_stat_signal)
                .setContentTitle(title)
                .setContentText(n.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(openApp(ctx))
                .addAction(0, "Stop", stop)
                .build()
        }
    }
}
