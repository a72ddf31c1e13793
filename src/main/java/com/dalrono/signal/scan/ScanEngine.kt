package com.dalrono.signal.scan

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalrono.signal.R
import com.dalrono.signal.data.DeviceEntity
import com.dalrono.signal.data.RssiSample
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.data.SignalDb
import com.dalrono.signal.intel.DeviceFlag
import com.dalrono.signal.intel.Fix
import com.dalrono.signal.intel.FollowCore
import com.dalrono.signal.intel.FollowPrefs
import com.dalrono.signal.intel.FollowSnapshot
import com.dalrono.signal.intel.FollowTrack
import com.dalrono.signal.intel.IntelCore
import com.dalrono.signal.intel.IntelPolicy
import com.dalrono.signal.intel.IntelSnapshot
import com.dalrono.signal.intel.RemoteId
import com.dalrono.signal.intel.VerdictCache
import com.dalrono.signal.oui.OuiDb
import com.dalrono.signal.ui.ViewFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The whole engine. The foreground service feeds observations in; this class owns the in-memory
 * device table, flushes it to the database on a cadence, runs the intel and tracker-follow checks,
 * and fires rule alerts.
 */
class ScanEngine(
    private val ctx: Context,
    internal val db: SignalDb,
    val oui: OuiDb,
    /** Persisted user settings (follow set, view filter, alert options). */
    val settings: Settings,
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the loops and the other launched
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Guards table, dirty, lastBleSampleAt, pendingSamples and recentHist.
     */
    private val lock = Any()
    private val table = HashMap<String, DeviceEntity>()
    private val dirty = HashSet<String>()
    private val lastAlertAt = HashMap<String, Long>()
    /**
     * Holds the time of the last recorded BLE sample per key.
     */
    private val lastBleSampleAt = HashMap<String, Long>()
    private val _devices = MutableStateFlow<Map<String, DeviceEntity>>(emptyMap())
    /**
     * Eager sharing so rules.value holds the rules before any collector appears, since checkAlert
     * reads it directly.
     */
    val rules: StateFlow<List<RuleEntity>> =
        db.rules().observe().stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Nickname per device key. */
    val nicknames: StateFlow<Map<String, String>> =
        db.nicknames().observe()
            .map { list -> list.associate { it.key to it.nickname } }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** What the log renders: currently-seen entities joined with rule decisions and nicknames. */
    val devices: StateFlow<List<DeviceView>> =
        combine(_devices, rules, nicknames) { map, rules, nicknames ->
            map.values
                .sortedBy { it.firstSeen }
                .map { e ->
                    DeviceView(e, RuleMatcher.decide(rules, e), nicknames[e.key] ?: "")
                }
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val pendingSamples = ArrayList<RssiSample>()

    /** In-memory ring of recent samples per device for the sparklines. */
    private val recentHist = RecentHistory()
    val recentHistory = MutableStateFlow<Map<String, List<RssiSample>>>(emptyMap())

    /** Per-device history for a detail sheet: a straight query. */
    fun history(key: String, since: Long): Flow<List<RssiSample>> =
        db.samples().observe(key, since)

    /** Followed device keys. */
    val follow = MutableStateFlow(settings.follow)

    /** How the log presents itself. */
    val viewFilter = MutableStateFlow(ViewFilter.decode(settings.viewFilter))

    /** Which auto-alert options are on. */
    val scanAlerts = MutableStateFlow(settings.scanAlerts())
    private fun publishAlerts() { scanAlerts.value = settings.scanAlerts() }

    fun setFollow(keys: Set<String>) { follow.value = keys; settings.follow = keys }
    fun setViewFilter(f: ViewFilter) { viewFilter.value = f; settings.viewFilter = f.encode() }

    fun setFleetAlerts(on: Boolean) { settings.fleetAlerts = on; publishAlerts() }
    fun setPriorityAlerts(on: Boolean) { settings.priorityAlerts = on; publishAlerts() }
    fun setFleetRetentionMin(min: Int) { settings.fleetRetentionMin = min; publishAlerts() }
    fun setSafeMode(on: Boolean) { settings.safeMode = on; publishAlerts() }

    /** Device naming: nicknames live in the db beside rules. */
    fun setNickname(key: String, nick: String) = scope.launch(Dispatchers.IO) {
        saveNickname(nick, this@ScanEngine, key)
    }

    val health = MutableStateFlow(Health(bleEnabledSetting = settings.bleEnabled))
    val soundOn = MutableStateFlow(settings.soundEnabled)
    val ouiReady = MutableStateFlow(false)

    // ---- Intelligence ---------------------------------------------------------
    private val intel = IntelCore()
    private val intelLock = Any()
    /** Reactive mirror of the persisted intel settings; every setter below writes `settings.*`
     *  and republishes through [publishIntelPrefs]. */
    val intelPrefs = MutableStateFlow(settings.intelPrefs())
    /** Intelligence UI state: place status, flags, clusters, place count, and the clock the
     *  snapshot was computed against. */
    val intelState = MutableStateFlow(IntelSnapshot())
    /** Whether the last intel tick ran with a coarse cell, so `placeStatus` reads the same state. */
    @Volatile private var lastCellUsed = false

    // ---- Follow mode ---------------------------------------------------------
    private val followCore = FollowCore()
    private val followLock = Any()
    /** Reactive mirror of the persisted follow settings; [setFollowPrefs] writes `settings.*`
     *  and republishes it. */
    val followPrefs = MutableStateFlow(settings.followPrefs())
    /** User-marked keys excluded from tracker-follow alerts. */
    val followSafe = MutableStateFlow(settings.followSafe)
    /** Follow-mode UI state. */
    val followState = MutableStateFlow(FollowSnapshot(prefs = settings.followPrefs()))

    /** Latest location fix pushed in through [onFix]; null until one arrives. */
    @Volatile private var pushedFix: Fix? = null

    /** One follow alert per tracker per hour; guarded by its own monitor. */
    private val followAlertedAt = HashMap<String, Long>()

    private fun publishIntelPrefs() { intelPrefs.value = settings.intelPrefs() }
    fun setBaselineOn(on: Boolean) { settings.baselineOn = on; publishIntelPrefs() }
    fun setBaselineLocation(on: Boolean) { settings.baselineLocation = on; publishIntelPrefs() }
    fun setDebriefRaw(on: Boolean) { settings.debriefRawAddresses = on; publishIntelPrefs() }
    fun setMine(key: String, on: Boolean) {
        // Adds or removes the key from the persisted set.
        settings.mine = if (on) settings.mine + key else settings.mine - key
        publishIntelPrefs()
        // Recomputes right away so the changed exclusion shows without waiting for a tick.
        refreshIntel()
    }
    /**
     * Only stored. The next follow tick picks it up.
     */
    fun onFix(f: Fix) { pushedFix = f }

    /** Persists new follow settings and re-evaluates right away instead of waiting for the next tick. */
    fun setFollowPrefs(f: FollowPrefs) {
        settings.setFollowPrefs(f)
        followPrefs.value = settings.followPrefs()
        // A running service re-reads its settings when it receives this action.
        if (health.value.serviceRunning) {
            // The running service reloads its mode when it receives this action.
            ctx.startService(Intent(ctx, ScanService::class.java)
                .setAction("com.dalrono.signal.MODE_CHANGED"))
        }
        // Evaluates without observing, so no fix or sighting is added.
        refreshFollow()
    }
    fun setFollowSafe(key: String, on: Boolean) {
        settings.followSafe = if (on) settings.followSafe + key else settings.followSafe - key
        followSafe.value = settings.followSafe
        refreshFollow()
    }

    /** Re-evaluate locally and publish [followState]. */
    fun refreshFollow() = scope.launch(Dispatchers.Default) {
        val now = System.currentTimeMillis()
        val snap = synchronized(followLock) {
            // The lock order here is followLock, then lock (taken inside followExcluded). No path
            // in this class takes them the other way round.
            followCore.evaluate(now, settings.followPrefs(), followExcluded())
        }
        followState.value = snap
    }

    /** Bonded/paired devices, converted once per pass (not per device). A bonded device is already
     *  trusted via pairing, so its "B:" key is excluded from tracker follow. */
    private fun bondedKeys(): Set<String> = try {
        // BLUETOOTH_CONNECT exists only from API 31. Below that, bonded devices are readable
        // without it.
        val hasConn = android.os.Build.VERSION.SDK_INT < 31 ||
            androidx.core.content.ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        if (!hasConn) emptySet()
        else ctx.getSystemService(android.bluetooth.BluetoothManager::class.java)
            ?.adapter?.bondedDevices
            ?.map { "B:" + OuiDb.normalizeMac(it.address) }?.toSet() ?: emptySet()
    } catch (_: Exception) { emptySet() }

    /** My devices ∪ marked safe ∪ BLE devices muted by a rule ∪ bonded. */
    private fun followExcluded(): Set<String> {
        val muted = synchronized(lock) {
            // Only BLE keys matter here, because follow tracking only observes BLE devices.
            table.values.filter { e -> e.radio == "BLE" && RuleMatcher.decide(rules.value, e).mute != null }.map { it.key }
        }
        return settings.mine + settings.followSafe + muted + bondedKeys()
    }

    /** Newest cached last-known location from the gps, network and passive providers. Returns null
     *  when location permission is missing, no fix exists, or the lookup fails. */
    @android.annotation.SuppressLint("MissingPermission")
    private fun lastKnownFix(): Fix? {
        if (androidx.core.content.ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            androidx.core.content.ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        return try {
            val lm = ctx.getSystemService(android.location.LocationManager::class.java) ?: return null
            listOf("gps", "network", "passive")
                .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
                .maxByOrNull { it.elapsedRealtimeNanos }
                ?.let { loc ->
                    // The fix's age on the boot clock, turned into a wall-clock timestamp.
                    val ageMs = (android.os.SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000
                    Fix(loc.latitude, loc.longitude,
                        if (loc.hasAccuracy()) loc.accuracy else 999f,
                        System.currentTimeMillis() - ageMs)
                }
        } catch (_: Exception) { null }
    }

    private fun followTick(now: Long) {
        val prefs = settings.followPrefs()
        // Publish an explicit "off" state so the UI shows why nothing is evaluated.
        if (!prefs.enabled) {
            // Nothing is observed while off, so no positions accumulate.
            followState.value = FollowSnapshot(now, prefs,
                status = "Tracker-follow alerts are off (Rules).")
            return
        }
        // The newer of the pushed fix and the cached last-known fix; null if neither exists.
        val fix = listOfNotNull(pushedFix, lastKnownFix()).maxByOrNull { it.ts }
        val obs = synchronized(lock) {
            table.values
                .filter { it.radio == "BLE" && now - it.lastSeen < 35_000 }
        }
        // Observe and evaluate under the same lock; notification work happens after it is released.
        val snap = synchronized(followLock) {
            followCore.observe(now, fix, obs)
            followCore.evaluate(now, prefs, followExcluded())
        }
        followState.value = snap
        // Alert at most once per tracker per hour.
        snap.following.forEach { t ->
            val last = synchronized(followAlertedAt) { followAlertedAt[t.key] ?: 0L }
            if (now - last >= FOLLOW_ALERT_COOLDOWN_MS) {
                synchronized(followAlertedAt) { followAlertedAt[t.key] = now }
                notifyFollow(t)
            }
        }
    }

    /** Test seam: one follow tick with an explicit clock and fix. */
    internal fun followTickForTest(now: Long, fix: Fix?) { pushedFix = fix; followTick(now) }

    private fun notifyFollow(t: FollowTrack) {
        // Integer division: a span of 150_000 ms reads as 2 min.
        val min = t.spanMs / 60_000
        // Metres shown as km with one decimal, so 2400 m reads 2.4 km.
        val m = "${t.kind} heard at ${t.spots.size} places over $min min (%.1f km). ".format(t.maxSpreadM / 1000) +
            "Possible, not proof: check your bag, car and clothes, and Android's Unknown tracker alerts."
        health.update { it.copy(alertsFired = it.alertsFired + 1, lastAlert = "Possible tracker following you · ${t.kind}") }
        if (settings.soundEnabled) beep(AlertKind.WATCH)
        if (Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            // Request code 3 keeps this PendingIntent apart from the rule-alert one, which uses
            // code 2.
            PendingIntent.getActivity(ctx, 3, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notif = NotificationCompat.Builder(ctx, CH_TRACKER)
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle("Possible tracker following you")
            .setContentText(m)
            .setStyle(NotificationCompat.BigTextStyle().bigText(m))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Ids are derived from "follow" plus the key, so a repeat alert for the same tracker
        // replaces its earlier notification.
        try { NotificationManagerCompat.from(ctx).notify(("follow" + t.key).hashCode(), notif) }
        catch (_: SecurityException) {}
    }

    /** Whether the intel core may cluster this device: BLE, a randomized address, or a cached verdict. */
    internal fun clusterable(d: DeviceEntity): Boolean =
        d.radio == "BLE" || d.randomized || VerdictCache.of(d) != null

    /** Devices seen within the last minute. */
    private fun seenInWindow(now: Long): List<DeviceEntity> = synchronized(lock) {
        // Only devices heard within the last 60 s.
        table.values.filter { now - it.lastSeen < IntelPolicy.WINDOW_MS }
    }

    /** My devices plus the seen devices a rule currently mutes. */
    private fun excludedKeys(seen: List<DeviceEntity>): Set<String> =
        settings.mine + seen.filter { RuleMatcher.decide(rules.value, it).mute != null }.map { it.key }

    /** Coarse location cell for the baseline, or null when location use is off or not permitted,
     *  or the newest cached fix is older than 15 min or less accurate than 1.5 km. */
    @android.annotation.SuppressLint("MissingPermission")
    private fun coarseCell(): String? {
        if (!settings.baselineLocation) return null
        if (ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        return try {
            val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
            val loc = listOf("gps", "network", "passive")
                .mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
                .maxByOrNull { it.elapsedRealtimeNanos } ?: return null
            val ageMs = (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000
            // Accepts a fix at most 15 min old whose accuracy is missing or at most 1500 m. A fix
            // at exactly 1500 m still qualifies.
            if (ageMs <= 900_000L && (!loc.hasAccuracy() || !(loc.accuracy > 1500f)))
                IntelPolicy.cell(loc.latitude, loc.longitude)
            else null
        } catch (_: Exception) { null }
    }

    fun start() {
        scope.launch(Dispatchers.IO) {
            oui.load()
            ouiReady.value = true
            // Seed the table from the database so the list is not empty for a second.
            val saved = db.devices().all()
            // 900_000 ms is 15 min of samples for the sparklines.
            val cutoff = System.currentTimeMillis() - HistoryPolicy.RECENT_MS
            val recent = db.samples().since(cutoff)
            synchronized(lock) {
                // Seeded rows are not marked dirty, so they are not written back on the next
                // flush.
                for (e in saved) table[e.key] = e
                // Seed the in-memory history from the recent DB rows.
                for (s in recent) recentHist.add(s)
                publish()
            }
            recentHistory.value = synchronized(lock) { recentHist.snapshot() }
            // Load the persisted baseline into the intel core.
            db.intel().let { d ->
                val pl = d.places(); val sg = d.sightings(); val pr = d.pairs()
                synchronized(intelLock) { intel.load(pl, sg, pr) }
            }
        }
        // Intelligence tick: once a minute while the service runs and the baseline is on.
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes first, so the first intel pass runs a minute after start.
                delay(IntelPolicy.WINDOW_MS)
                // runCatching keeps one failing tick from ending the loop.
                if (health.value.serviceRunning && settings.baselineOn) runCatching { intelTick() }
            }
        }
        // Flush pending rows and samples every 3 s.
        scope.launch(Dispatchers.IO) {
            while (isActive) { delay(3_000); flush() }
        }
        // Tracker-follow evaluation every 30 s while the service runs.
        scope.launch(Dispatchers.Default) {
            while (isActive) {
                delay(FOLLOW_TICK_MS)
                // runCatching keeps one failing tick from ending the loop.
                if (health.value.serviceRunning) runCatching { followTick(System.currentTimeMillis()) }
            }
        }
        // Creating a channel that already exists only updates its name and description.
        createChannels()
    }

    /**
     * Published as a copy, so collectors never see the table change under them.
     */
    private fun publish() { _devices.value = HashMap(table) }

    /** One intel pass over the devices seen in the last minute. */
    private suspend fun intelTick() {
        val now = System.currentTimeMillis()
        val seen = seenInWindow(now)
        // With nothing seen, no cell is computed and lastCellUsed keeps its previous value.
        if (seen.isEmpty()) return
        val cell = coarseCell()
        // Written before snapshotLocked reads it. refreshIntel reuses the value from the last tick
        // that actually ran.
        lastCellUsed = cell != null
        val dirty = synchronized(intelLock) {
            intel.tick(now, seen, cell) { clusterable(it) }
            // Published inside the lock so the snapshot matches the state just produced.
            intelState.value = snapshotLocked(now, seen)
            // Drained in the same critical section, so each produced row is persisted once.
            intel.takeDirty()
        }
        // Database writes run outside intelLock, so the UI refresh path is not blocked on I/O.
        persistIntel(dirty)
    }

    /** Test seam: one intel tick against the current table. */
    internal suspend fun intelTickForTest() = intelTick()

    private suspend fun persistIntel(d: IntelCore.Dirty) {
        val dao = db.intel()
        // Deletes first: an evicted row can share a primary key with one upserted in the same drain,
        // and delete-then-insert leaves the fresh row standing either way.
        if (d.delPairs.isNotEmpty()) dao.deletePairs(d.delPairs)
        if (d.delSightings.isNotEmpty()) dao.deleteSightings(d.delSightings)
        if (d.delPlaces.isNotEmpty()) dao.deletePlaces(d.delPlaces)
        if (d.places.isNotEmpty()) dao.upsertPlaces(d.places)
        if (d.sightings.isNotEmpty()) dao.upsertSightings(d.sightings)
        if (d.pairs.isNotEmpty()) dao.upsertPairs(d.pairs)
    }

    /** The published snapshot. Call only while holding [intelLock]. */
    private fun snapshotLocked(now: Long, seen: List<DeviceEntity>): IntelSnapshot {
        val status = intel.placeStatus(now, seen, lastCellUsed)
        val flags = LinkedHashMap<String, MutableList<DeviceFlag>>()
        // Flags are grouped by device key in the order intel.flags returns them.
        for (f in intel.flags(now, seen, excludedKeys(seen))) flags.getOrPut(f.key) { ArrayList() }.add(f)
        val clusters = intel.clusters()
        return IntelSnapshot(now, status, flags, clusters, intel.places.size)
    }

    /** UI path: recompute the snapshot without waiting for the next tick, so exclusion and
     *  settings changes show up immediately. */
    fun refreshIntel() = scope.launch(Dispatchers.Default) {
        val now = System.currentTimeMillis()
        val seen = seenInWindow(now)
        synchronized(intelLock) { intelState.value = snapshotLocked(now, seen) }
    }

    /** Recomputes the intel and follow snapshots when the Intel screen opens. */
    fun warmIntel() { refreshIntel(); refreshFollow() }

    /** Wipe the baseline in memory and in the database. */
    fun clearBaseline() = scope.launch(Dispatchers.IO) {
        // Draining the dirty set drops rows produced before the clear, so the next tick cannot
        // persist them back into the emptied tables.
        synchronized(intelLock) { intel.clear(); intel.takeDirty() }
        db.intel().clearPairs()
        db.intel().clearSightings()
        db.intel().clearPlaces()
        // The empty snapshot carries only the clock.
        intelState.value =
            IntelSnapshot(System.currentTimeMillis())
    }

    private suspend fun flush() {
        val now = System.currentTimeMillis()
        // Dirty keys and pending samples are drained under the lock, and the writes happen after
        // it is released. Anything recorded after the drain waits for the next flush.
        val (toWrite, samples) = synchronized(lock) {
            val toWrite = dirty.mapNotNull { table[it] }
            dirty.clear()
            val samples = ArrayList(pendingSamples); pendingSamples.clear()
            recentHist.prune(now)
            // Pruning alone does not republish. The sparkline map only refreshes when this flush
            // drained new samples.
            if (samples.isNotEmpty()) recentHistory.value = recentHist.snapshot()
            toWrite to samples
        }
        if (toWrite.isNotEmpty()) {
            db.devices().upsert(toWrite)
            health.update { it.copy(lastFlushAt = now) }
        }
        if (samples.isNotEmpty()) db.samples().insert(samples)
        // Prune about every 10 minutes: samples older than 12 h, then whatever exceeds the history cap.
        if (now - lastPruneAt > HistoryPolicy.PRUNE_EVERY_MS) {
            lastPruneAt = now
            db.samples().deleteOlderThan(now - HistoryPolicy.RETENTION_MS)
            val overflow = HistoryPolicy.overflow(db.samples().count())
            if (overflow > 0) db.samples().deleteOldest(overflow)
        }
    }

    /** Test seam: one flush without waiting for the 3 s loop. */
    internal suspend fun flushForTest() = flush()

    @Volatile
    private var lastPruneAt = 0L

    /** Newest Wi-Fi result timestamp processed, in boot-clock microseconds. A result counts as
     *  fresh only when its timestamp exceeds this reference. */
    @Volatile
    private var lastProcessedWifiTs = 0L

    /**
     * Re-anchor [lastProcessedWifiTs] to [bootMicrosNow], so only Wi-Fi results sampled after that
     * instant are treated as fresh.
     */
    fun resetFreshness(bootMicrosNow: Long) { lastProcessedWifiTs = bootMicrosNow }

    /**
     * Ingest one batch of Wi-Fi scan results. A result is "fresh" when its sampling timestamp is
     * newer than the newest one processed before; only fresh results add samples and raise alerts.
     */
    fun onWifiResults(list: List<WifiObs>, updated: Boolean) {
        val wallNow = System.currentTimeMillis()
        val bootNow = SystemClock.elapsedRealtimeNanos() / 1000 // microseconds, boot clock
        var newestSeen = 0L
        var fresh = 0
        // Fresh devices of this batch, checked for alerts after the lock is released.
        val changed = ArrayList<DeviceEntity>()
        synchronized(lock) {
            for (r in list) {
                // Freshness is strict: a result whose timestamp equals the reference counts as
                // stale. Every result in one batch is compared against the same reference, because
                // the reference only moves after the loop.
                val isFresh = r.tsMicros > lastProcessedWifiTs
                if (isFresh) fresh++
                val key = "W:" + OuiDb.normalizeMac(r.bssid)
                val existing = table[key]
                // A row is written on first sighting or when the result is fresh.
                if (existing == null || isFresh) {
                    val oui = oui.lookup(r.bssid)
                    val entity = DeviceEntity(
                        key, "WIFI",
                        r.bssid.uppercase(),
                        r.ssid,
                        oui?.vendor ?: "",
                        oui?.prefix ?: "",
                        (oui?.category ?: Category.UNKNOWN).code.toString(),
                        OuiDb.isLocallyAdministered(r.bssid),
                        existing?.firstSeen ?: wallNow,
                        wallNow,
                        (existing?.seenCount ?: 0) + 1,
                        r.rssi,
                        maxOf(existing?.bestRssi ?: -127, r.rssi),
                        r.freq,
                        WifiUtil.channel(r.freq),
                        WifiUtil.security(r.caps),
                        rid = if (r.rid.isNotEmpty()) RemoteId.merge(existing?.rid ?: "", r.rid)
                              else existing?.rid.orEmpty(),
                    )
                    table[key] = entity
                    dirty += key
                    if (isFresh) {
                        changed += entity
                        // The boot-to-wall conversion is clamped so a sample never plots after now.
                        val sampleAt = minOf(wallNow, HistoryMath.wallFromBoot(wallNow, bootNow, r.tsMicros))
                        recordSample(RssiSample(key = key, ts = sampleAt, rssi = r.rssi))
                    }
                }
                if (r.tsMicros > newestSeen) newestSeen = r.tsMicros
            }
            // The reference only moves forward. An empty batch, or one with only older results,
            // leaves it unchanged.
            if (newestSeen > lastProcessedWifiTs) lastProcessedWifiTs = newestSeen
            publish()
        }
        health.update { it.copy(
            lastWifiResultsAt = wallNow,
            lastWifiResultCount = list.size,
            lastWifiFreshCount = fresh,
            lastWifiUpdated = updated,
            wifiBroadcasts = it.wifiBroadcasts + 1,
        ) }
        // Alerts run after the table lock is released, so beeps and notifications never block
        // ingestion.
        for (d in changed) checkAlert(d)
    }

    /** Queue one sample for the database and the sparkline ring. Call only while holding `lock`. */
    private fun recordSample(s: RssiSample) {
        pendingSamples.add(s)
        recentHist.add(s)
    }

    /** A BLE advertisement. Synchronous and cheap: just a map put. */
    fun onBle(o: BleObs) {
        val now = System.currentTimeMillis()
        val key = "B:" + OuiDb.normalizeMac(o.address)
        val updated: DeviceEntity
        synchronized(lock) {
            val existing = table[key]
            // BLE advertises constantly; sampling every packet would flood the chart.
            // One sample every 10 s per device is enough to draw a distance trend.
            val last = lastBleSampleAt[key] ?: 0L
            // The first packet from a device always records a sample. After that, packets at 0 s,
            // 4 s and 11 s record samples at 0 s and 11 s only. seenCount therefore counts
            // samples, not packets.
            val addSample = existing == null || now - last >= HistoryPolicy.BLE_MIN_INTERVAL_MS
            if (addSample) lastBleSampleAt[key] = now

            val oui = oui.lookup(o.address)
            // A negative id means the packet carried no manufacturer data, so the last known id is
            // kept. It stays -1 if none was ever seen.
            val manufacturerId = if (o.manufacturerId >= 0) o.manufacturerId else (existing?.manufacturerId ?: -1)
            updated = DeviceEntity(
                key, "BLE",
                o.address.uppercase(),
                o.name.ifEmpty { existing?.name ?: "" },
                oui?.vendor ?: "",
                oui?.prefix ?: "",
                (oui?.category ?: Category.UNKNOWN).code.toString(),
                OuiDb.isLocallyAdministered(o.address),
                existing?.firstSeen ?: now,
                now,
                (existing?.seenCount ?: 0) + if (addSample) 1 else 0,
                o.rssi,
                maxOf(existing?.bestRssi ?: -127, o.rssi),
                manufacturerId = manufacturerId,
                manufacturerName = BleDecode.companyName(manufacturerId),
                serviceUuids = o.serviceUuids.ifEmpty { existing?.serviceUuids.orEmpty() },
                tracker = o.tracker.ifEmpty { existing?.tracker.orEmpty() },
                rid = if (o.rid.isNotEmpty()) RemoteId.merge(existing?.rid ?: "", o.rid)
                      else existing?.rid.orEmpty(),
            )
            table[key] = updated
            dirty += key
            if (addSample) {
                recordSample(RssiSample(key = key, ts = now, rssi = o.rssi))
            }
            publish()
        }
        health.update { it.copy(lastBleAt = now, bleCallbacks = it.bleCallbacks + 1) }
        // Runs for every packet. The per-device cooldown in checkAlert keeps this from alerting on
        // each one.
        checkAlert(updated)
    }

    // Each alert kind gets its own tone; the generator is released once the tone has played.
    private fun beep(kind: AlertKind) {
        try {
            // Volume is on ToneGenerator's 0 to 100 scale.
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            val (tone, ms) = when (kind) {
                AlertKind.PRIORITY -> 41 to 800
                AlertKind.FLEET    -> 25 to 500
                else               -> 28 to 600
            }
            tg.startTone(tone, ms)
            scope.launch {
                // The generator is released 150 ms after the tone's length, so the tone is not cut
                // short.
                delay(ms + 150L)
                runCatching { tg.release() }
            }
        } catch (_: Exception) {
        }
    }

    // ---- Alert decisions ----------------------------------------------------
    // Every alert kind rides the per-device cooldown; a muted device neither beeps nor notifies.

    private fun checkAlert(d: DeviceEntity) {
        val decision = RuleMatcher.decide(rules.value, d)
        val kind = AlertPolicy.kind(decision, d, settings.scanAlerts())
        if (kind == AlertKind.WATCH || kind == AlertKind.FLEET || kind == AlertKind.PRIORITY) {
            val now = System.currentTimeMillis()
            // The cooldown is read on each call, so a settings change applies to the next alert.
            val coolMs = settings.cooldownSec * 1000L
            val ok = synchronized(lastAlertAt) {
                val last = lastAlertAt[d.key] ?: 0L
                // Check and set happen under one monitor, so Wi-Fi and BLE callbacks for the same
                // key cannot both pass. With cooldownSec of 0 every matching observation alerts.
                if (now - last < coolMs) false else { lastAlertAt[d.key] = now; true }
            }
            if (!ok) return
            // Display name falls back from name to vendor to address.
            val name = d.name.ifEmpty { d.vendor.ifEmpty { d.address } }
            val band = if (d.radio == "WIFI") "Wi-Fi" else "BLE"
            val dbm = d.lastRssi
            val tag = when (kind) {
                // A blank or missing watch label adds no tag.
                AlertKind.WATCH -> decision.watch?.label?.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty()
                AlertKind.FLEET -> " · ${d.vendor} (Fleet vendor match, not identification)"
                AlertKind.PRIORITY -> " · ${d.vendor} (Priority vendor match, not identification)"
                else -> ""
            }
            val msg = "$band $name $dbm dBm$tag"
            health.update { it.copy(alertsFired = it.alertsFired + 1, lastAlert = msg) }
            if (settings.soundEnabled) beep(kind)
            notifyAlert(d, msg, kind)
        }
    }

    private fun notifyAlert(d: DeviceEntity, msg: String, kind: AlertKind) {
        if (Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val pi = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            PendingIntent.getActivity(ctx, 2, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notif = NotificationCompat.Builder(ctx, CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle(AlertPolicy.notifyTitle(kind))
            .setContentText(msg)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The same device replaces its own earlier alert notification instead of stacking a new
        // one.
        try { NotificationManagerCompat.from(ctx).notify(d.key.hashCode(), notif) }
        catch (_: SecurityException) {}
    }

    private fun createChannels() {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_SCAN, "Scanning", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Persistent notification while EzRadar is observing" })
        nm.createNotificationChannel(
            NotificationChannel(CH_ALERT, "Watch alerts", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    description =
                        "A device matching a Watch rule, or an opt-in Fleet / Priority vendor match, was observed"
                    // The channel itself is silent. Audible feedback comes only from beep() when
                    // sound is on, and a channel's sound cannot be changed by the app once
                    // created.
                    setSound(null, null)
                })
        nm.createNotificationChannel(
            NotificationChannel(CH_TRACKER, "Tracker following you", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    description =
                        "Possible tracker seen at several places while you moved (on-device check, while EzRadar is scanning)"
                    setSound(null, null)
                })
    }

    // ---- UI controls -------------------------------------------------------
    fun setSound(on: Boolean) { settings.soundEnabled = on
        soundOn.value = on }
    fun setBle(on: Boolean) {
        settings.bleEnabled = on
        health.update { it.copy(bleEnabledSetting = on) }
        if (health.value.serviceRunning) {
            // The running service re-reads the BLE setting when it receives this action.
            ctx.startService(Intent(ctx, ScanService::class.java).setAction("com.dalrono.signal.BLE_CHANGED"))
        }
    }
    fun setForeground(fg: Boolean) {
        health.update { it.copy(appForeground = fg) }
        if (health.value.serviceRunning) {
            ctx.startService(Intent(ctx, ScanService::class.java).setAction("com.dalrono.signal.MODE_CHANGED"))
        }
    }

    fun addRule(r: RuleEntity) = scope.launch(Dispatchers.IO) { db.rules().insert(r) }
    fun updateRule(r: RuleEntity) = scope.launch(Dispatchers.IO) { db.rules().update(r) }
    fun deleteRule(r: RuleEntity) = scope.launch(Dispatchers.IO) { db.rules().delete(r) }

    fun clearLog() = scope.launch(Dispatchers.IO) {
        synchronized(lock) {
            // lastBleSampleAt is cleared so the next packet from any device records a sample.
            // Per-device alert cooldowns in lastAlertAt survive the clear.
            table.clear(); dirty.clear(); lastBleSampleAt.clear()
            pendingSamples.clear(); recentHist.clear()
            publish()
            recentHistory.value = emptyMap()
        }
        db.devices().clear(); db.samples().clear()
        synchronized(followLock) { followCore.clear() }
        synchronized(followAlertedAt) { followAlertedAt.clear() }
        // Follow state resets to current prefs with no tracks.
        followState.value = FollowSnapshot(prefs = settings.followPrefs())
    }

    companion object {
        const val CH_SCAN = "scan"
        const val CH_ALERT = "alert"
        // Own channel so tracker-follow alerts can be tuned separately from rule-match alerts.
        const val CH_TRACKER = "tracker_follow"
        // Rate-limit per follow key: one alert an hour.
        const val FOLLOW_ALERT_COOLDOWN_MS = 3_600_000L
        // Tracker-follow evaluation cadence.
        const val FOLLOW_TICK_MS = 30_000L
    }
}
