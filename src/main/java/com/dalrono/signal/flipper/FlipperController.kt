package com.dalrono.signal.flipper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor

/**
 * Owns the Flipper USB lifecycle, all protocol I/O (on a background executor) and the UI state the
 * screen renders. Everything that blocks - the CDC open, the CLI handshake and every RPC - runs on [io];
 * each new state is handed to [publish]. [ui] is replaced whole, never mutated in place.
 */
class FlipperController(
    private val transport: FlipperTransport,
    private val io: Executor,
    private val store: ImportStore,
    private val publish: (FlipperUi) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Session generation: bumped on connect and on every disconnect. A background task that completes
    // against a stale generation is discarded and (if it owns a port) closes it - the stale-callback
    // rule that stops a slow read resurrecting a session the user already unplugged.
    @Volatile private var gen: Int = 0
    @Volatile private var session: RpcSession? = null
    @Volatile
    var ui: FlipperUi = FlipperUi()
        private set
    // Device keys with an outstanding permission request; onPermission ignores all others.
    private val pendingPermission = HashSet<String>()

    /**
     * Serialises every read-modify-write of ui between the caller's thread and io, and publishes
     * each state in the order it was made.
     */
    @Synchronized private fun set(f: (FlipperUi) -> FlipperUi) {
        ui = f(ui)
        publish(ui)
    }

    private fun log(s: String) = set {
        // Keeps only the newest 60 lines. Locale.US keeps the digits ASCII, so a line looks like
        // "14:03:07 connected: ...".
        it.copy(log = (it.log + (SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(clock())) + " " + s)).takeLast(60))
    }

    /** Attach/detach. Keeps the selection if that device is still present, else auto-selects the lone one. */
    fun devices(all: List<UsbDesc>) {
        val cands = all.filter { FlipperUsb.verdict(it) != Verdict.OTHER }
        // Physical disconnect while connected/connecting -> drop the session and stop its I/O.
        val selLost = ui.selected != null && cands.none { it.key == ui.selected }
        // Disconnect first so the set below starts from DISCONNECTED or NO_DEVICE, not a
        // mid-session status it would leave untouched.
        if (selLost && (ui.connected || ui.status == FStatus.CONNECTING || ui.status == FStatus.PERMISSION_NEEDED)) {
            disconnect("Flipper was unplugged")
        }
        set { s ->
            val selKey = s.selected?.takeIf { k -> cands.any { it.key == k } } ?: cands.singleOrNull()?.key
            val status = when {
                s.status !in LIVE_STATES -> s.status                 // mid-session (connecting/connected/...) untouched
                cands.isEmpty() -> FStatus.NO_DEVICE
                s.status in TERMINAL && selKey == s.selected -> s.status  // a failed connect for the SAME selected device stays failed
                selKey != null -> {
                    val d = cands.first { it.key == selKey }
                    if (FlipperUsb.verdict(d) == Verdict.UNVERIFIED) FStatus.UNVERIFIED else FStatus.DETECTED
                }
                else -> FStatus.DETECTED
            }
            s.copy(devices = cands, selected = selKey, status = status, message = if (status == FStatus.NO_DEVICE) "" else s.message)
        }
    }

    fun select(key: String) = set { s ->
        if (s.connected || s.status == FStatus.CONNECTING) s else {
            val d = s.devices.firstOrNull { it.key == key }
            // An unknown key still becomes the selection, with status DETECTED.
            val st = if (d != null && FlipperUsb.verdict(d) == Verdict.UNVERIFIED) FStatus.UNVERIFIED else FStatus.DETECTED
            s.copy(selected = key, status = st, message = "")
        }
    }

    /**
     * Connect / retry / allow-unverified. Without USB permission, returns the device so the caller can
     * request it; otherwise opens on [io] and returns null.
     */
    fun connect(allowUnverified: Boolean): UsbDesc? {
        val d = ui.devices.firstOrNull { it.key == ui.selected }
            ?: run { set { it.copy(status = FStatus.NO_DEVICE) }; return null }
        val verdict = FlipperUsb.verdict(d)
        if (verdict == Verdict.UNVERIFIED && !allowUnverified) {
            set { it.copy(status = FStatus.UNVERIFIED) }; return null
        }
        val plan = FlipperUsb.plan(d)
        if (plan == null) {
            set { it.copy(status = FStatus.UNSUPPORTED, phase = Phase.FIND, message = FlipperUsb.unsupportedReason(d)) }
            log("unsupported: ${d.ids} ${FlipperUsb.unsupportedReason(d)}")
            return null
        }
        if (!transport.hasPermission(d.key)) {
            pendingPermission.add(d.key)
            set { it.copy(status = FStatus.PERMISSION_NEEDED, phase = Phase.PERMISSION, message = "Android will ask whether EzRadar may access this USB device.") }
            log("permission requested for ${d.ids}")
            // The caller must request permission for this device; onPermission then re-enters
            // connect().
            return d
        }
        start(d, plan, verified = verdict == Verdict.FLIPPER)
        return null
    }

    fun onPermission(key: String, granted: Boolean, allowUnverified: Boolean) {
        // Only answers to requests made by connect() count, and each is consumed once.
        if (key !in pendingPermission) return
        pendingPermission.remove(key)
        // The selection changed while the dialog was open, so this answer is dropped.
        if (key != ui.selected) return
        if (!granted) {
            set { it.copy(status = FStatus.PERMISSION_DENIED, phase = Phase.PERMISSION, message = "You (or Android) declined USB access. Tap Connect to ask again.") }
            log("permission denied"); return
        }
        log("permission granted")
        connect(allowUnverified)
    }

    private fun start(d: UsbDesc, plan: CdcPlan, verified: Boolean) {
        // Claim a new generation before any I/O is queued; every check below compares against this
        // captured value.
        val g = ++gen
        set { it.copy(status = FStatus.CONNECTING, phase = Phase.OPEN, message = "", snapshot = null, dir = null, entries = emptyList(), browseError = null, preview = null) }
        log("connecting ${d.ids} (${if (verified) "verified" else "UNVERIFIED, confirmed by you"}) if${plan.commIface}/if${plan.dataIface}")
        io.execute {
            var port: SerialPort? = null
            try {
                port = transport.open(d, plan)
                // The generation changed while the port was opening, so this task owns a port no
                // session will ever use; close it here and publish nothing.
                if (g != gen) { port.close(); return@execute }          // superseded: don't touch UI, but close the port we own
                set { it.copy(phase = Phase.CLI_PROMPT) }
                Handshake.run(port, verified)                           // throws if the handshake fails
                val s = RpcSession(port)
                if (g != gen) { s.close(); return@execute }            // s owns the port from here: close via s, never a bare port.close()
                session = s
                set { it.copy(phase = Phase.PING) }
                val snap = s.snapshot()
                if (g != gen) { s.close(); return@execute }
                set { it.copy(status = FStatus.CONNECTED, phase = null, message = "", snapshot = snap) }
                log("connected: protobuf ${snap.protoMajor}.${snap.protoMinor}, ${snap.deviceInfo.size} info keys, ${snap.power.size} power keys")
                browseNow(g, FlipperPaths.ROOTS[0])
            } catch (e: Exception) {
                // A stored session owns the port, so close through it; otherwise close the bare port.
                runCatching { if (session != null) session!!.close() else port?.close() }
                session = null
                if (g != gen) return@execute
                val (st, phase, msg) = classify(e)
                set { it.copy(status = st, phase = phase, message = msg, snapshot = null) }
                log("failed at ${phase?.label}: $msg")
            }
        }
    }

    /**
     * The first matching branch wins, so the specific exception types must stay above
     * FlipperException.
     */
    private fun classify(e: Exception): Triple<FStatus, Phase?, String> = when (e) {
        is FlipperBusy -> Triple(FStatus.BUSY, e.phase, e.message ?: "")
        is FlipperTimeout -> Triple(FStatus.TIMEOUT, e.phase, e.message ?: "")
        is FlipperClosed -> Triple(FStatus.DISCONNECTED, e.phase, "USB connection closed (unplugged or taken by another app)")
        is FlipperException -> Triple(FStatus.ERROR, e.phase, e.message ?: "")
        else -> Triple(FStatus.ERROR, null, "${e.javaClass.simpleName}: ${e.message?.take(120)}")
    }

    /** User/lifecycle disconnect: invalidate the generation FIRST, then close the session on [io]. */
    fun disconnect(reason: String) {
        // Bump the generation before touching the session, so any task still running on io sees
        // itself as stale and drops its result.
        val g = ++gen
        val s = session
        session = null
        // A permission grant that arrives after this point is ignored, so it cannot start a
        // connect the user already cancelled.
        pendingPermission.clear()
        val wasLive = s != null || ui.status == FStatus.CONNECTING || ui.connected
        // stop() may throw; close() still runs after it.
        s?.let { io.execute { runCatching { it.stop() }; it.close() } }   // never on the caller's thread
        // A pending permission request is also reset, even though no port is open.
        if (wasLive || ui.status == FStatus.PERMISSION_NEEDED) {
            set {
                it.copy(
                    status = if (it.devices.isEmpty()) FStatus.NO_DEVICE else FStatus.DISCONNECTED, phase = null, message = reason,
                    snapshot = null, dir = null, entries = emptyList(), busy = false, browseError = null, preview = null,
                )
            }
            log("disconnected: $reason (gen $g)")
        }
    }

    fun disconnectActive(reason: String) { if (ui.connected || ui.status == FStatus.CONNECTING) disconnect(reason) }

    fun browse(path: String) {
        // Capture the generation before queuing. If a disconnect happens before the listing
        // returns, browseNow discards the result.
        val g = gen
        if (!ui.connected) return
        set { it.copy(busy = true, browseError = null, preview = null) }
        io.execute { browseNow(g, path) }
    }

    private fun browseNow(g: Int, path: String) {
        val s = session ?: return
        try {
            val (entries, truncated) = s.list(path)
            if (g != gen) return
            // Directories come before files, then names are compared case-insensitively; e.g.
            // [b.sub, Dir, a.sub] becomes [Dir, a.sub, b.sub].
            val sorted = entries.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase(Locale.ROOT) }))
            set { it.copy(dir = path, entries = sorted, truncated = truncated, busy = false, browseError = null) }
        } catch (e: RpcStatusException) {
            if (g != gen) return
            val msg = when (e.status) {
                7 -> "$path doesn't exist on this Flipper's SD card"
                5 -> "SD card not ready (inserted?)"
                else -> e.message ?: ""
            }
            set { it.copy(dir = path, entries = emptyList(), busy = false, browseError = msg) }
        } catch (e: Exception) { fail(g, e) }
    }

    fun preview(path: String) {
        val g = gen
        val s = session ?: return
        // Paths with no known kind, or that are not importable, return without changing ui.
        val kind = FlipperPaths.kindOf(path) ?: return
        if (!FlipperPaths.importable(path)) return              // not importable: never read
        set { it.copy(busy = true, preview = null, importedNote = "") }
        io.execute {
            try {
                val bytes = s.read(path)
                val modified = s.timestamp(path)
                if (g != gen) return@execute
                val prev = runCatching {
                    when (kind) {
                        ImportKind.SUBGHZ -> FPreview(path, kind, bytes.size.toLong(), modified, sub = FlipperFormats.parseSub(bytes))
                        ImportKind.INFRARED -> FPreview(path, kind, bytes.size.toLong(), modified, ir = FlipperFormats.parseIr(bytes))
                    }
                }.getOrElse { if (it is FileFormatException) FPreview(path, kind, bytes.size.toLong(), modified, error = it.message) else throw it }
                set { it.copy(busy = false, preview = prev) }
            } catch (e: RpcStatusException) {
                if (g != gen) return@execute
                set { it.copy(busy = false, preview = FPreview(path, kind, 0, null, error = e.message)) }   // a non-OK status on the read
            } catch (e: FlipperException) {
                when {
                    // the device refused because the path is a directory
                    e.message?.startsWith("file is") == true || e.message?.contains("folder") == true -> {
                        if (g == gen) set { it.copy(busy = false, preview = FPreview(path, kind, 0, null, error = e.message)) }
                    }
                    else -> fail(g, e)                            // any other device error: reset the whole session
                }
            } catch (e: Exception) { fail(g, e) }
        }
    }

    /**
     * Persists ONLY the parsed metadata fields already in the preview - the raw capture bytes were read
     * for parsing and go out of scope in preview(); they are never written to the store.
     */
    fun importPreview(): ImportedFile? {
        val p = ui.preview ?: return null
        // Only a preview that parsed without error can be imported.
        if (p.error != null || (p.sub == null && p.ir == null)) return null
        val info = ui.snapshot?.deviceInfo.orEmpty()
        // Each key is tried in order, and the first one present wins. If only "firmware.version"
        // exists, that value is used.
        fun fw(vararg keys: String) = keys.firstNotNullOfOrNull { k -> info.firstOrNull { it.first == k }?.second }
        val rec = ImportedFile(
            id = ImportStore.newId(),
            kind = p.kind,
            sourcePath = p.path,
            fileName = p.path.substringAfterLast('/'),
            sizeBytes = p.size,
            importedAt = clock(),
            flipperModifiedAt = p.modifiedAt,
            flipperName = fw("hardware_name", "hardware.name").orEmpty(),
            firmware = listOfNotNull(fw("firmware_version", "firmware.version"), fw("firmware_branch", "firmware.branch.name"), fw("firmware_origin_fork", "firmware.origin.fork")).joinToString(" · ").take(120),
            sub = p.sub,
            ir = p.ir,
        )
        store.add(rec)
        set { it.copy(preview = null, importedNote = "Imported metadata from ${rec.fileName}") }
        log("imported metadata ${rec.kind} (${rec.sizeBytes} B)")
        return rec
    }

    fun closePreview() = set { it.copy(preview = null) }

    /** A session-fatal error: invalidate the generation, close the session and show the classified failure. */
    private fun fail(g: Int, e: Exception) {
        // A stale generation means a disconnect or an earlier fail already tore this session down.
        if (g != gen) return
        val (st, phase, msg) = classify(e)
        val s = session
        session = null
        // When fail runs on io, this close is queued behind the current task.
        s?.let { io.execute { it.close() } }
        // Bump the generation after taking the session, so this session's other in-flight tasks
        // discard their results.
        gen++
        set {
            it.copy(
                status = st, phase = phase, message = msg + ". Disconnected; tap Connect to retry.",
                snapshot = null, dir = null, entries = emptyList(), busy = false, preview = null,
            )
        }
        log("session error at ${phase?.label}: $msg")
    }

    /** Builds a plain-text diagnostics report from the current state; no port or file access. */
    fun diagnostics(otherUsb: Int): String = buildString {
        append("EzRadar Flipper USB diagnostics\n")
        append("status=${ui.status} phase=${ui.phase?.label ?: "-"} message=${ui.message}\n")
        append("candidate devices=${ui.devices.size}, other USB devices ignored=$otherUsb\n")
        for (d in ui.devices) {
            append(FlipperUsb.describe(d))
            // Endpoints print as two hex digits, e.g. 129 becomes 0x81.
            FlipperUsb.plan(d)?.let { p -> append(String.format("  plan: comm if${p.commIface} data if${p.dataIface} in 0x%02x out 0x%02x\n", p.inEp, p.outEp)) } ?: append("  plan: none\n")
        }
        ui.snapshot?.let { s ->
            append("protobuf ${s.protoMajor}.${s.protoMinor}\n")
            (s.deviceInfo + s.power).filterNot { Sensitive.key(it.first) }.forEach { (k, v) -> append("  $k=$v\n") }
        }
        append("log:\n"); ui.log.forEach { append("  $it\n") }
    }

    companion object {
        /**
         * CONNECTING, CONNECTED and PERMISSION_NEEDED are absent, so devices() never rewrites
         * those statuses.
         */
        private val LIVE_STATES = setOf(FStatus.NO_DEVICE, FStatus.DETECTED, FStatus.UNVERIFIED, FStatus.DISCONNECTED, FStatus.PERMISSION_DENIED, FStatus.UNSUPPORTED, FStatus.TIMEOUT, FStatus.BUSY, FStatus.ERROR)
        /**
         * This is LIVE_STATES without NO_DEVICE, DETECTED and UNVERIFIED: the outcomes a device
         * list refresh keeps for the same selection.
         */
        private val TERMINAL = setOf(FStatus.DISCONNECTED, FStatus.PERMISSION_DENIED, FStatus.UNSUPPORTED, FStatus.TIMEOUT, FStatus.BUSY, FStatus.ERROR)
    }
}
