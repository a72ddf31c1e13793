package com.dalrono.signal.flipper

import java.io.ByteArrayOutputStream
import java.security.SecureRandom

/**
 * One RPC conversation with a Flipper: send command_id-tagged requests,
 * gather the (possibly multi-part) replies, demux by id.
 *
 * Calls are serialized on an internal lock.
 */
class RpcSession(private val port: SerialPort, private val clock: () -> Long = System::currentTimeMillis) {
    companion object {
        const val SUPPORTED_PROTO_MAJOR = 0L

        /** Drop control characters (below 0x20 and DEL) and cap the length. */
        fun clean(s: String, max: Int): String {
            val sb = StringBuilder()
            // Filtering happens before the cap, so "a\tbc" with max 2 gives "ab".
            for (c in s) if (c.code >= 0x20 && c.code != 0x7F) sb.append(c)
            return sb.toString().take(max)
        }
    }
    private val dec = FrameDecoder()
    private val queue = ArrayDeque<ByteArray>()
    private var nextId = 1L
    private val lock = Any()

    @Volatile var closed: Boolean = false
        private set

    @Volatile var broken: String? = null
        private set

    fun close() { closed = true; runCatching { port.close() } }

    /** Read bytes until one whole frame is available and decode it. */
    @Throws(FlipperException::class)
    private fun nextFrame(phase: Phase, frameMs: Long, deadline: Long): MainMsg {
        val buf = ByteArray(16384)
        // The per-frame wait never runs past the call's deadline: with frameMs 4000 and 1500 ms
        // left overall, it waits 1500.
        val end = minOf(deadline, clock() + frameMs)
        // Frames left over from an earlier feed are returned before the port is read again.
        while (queue.isEmpty()) {
            if (closed) throw FlipperClosed(phase)
            if (clock() >= end) throw FlipperTimeout(phase, "no reply from Flipper")
            // Short reads let closed and the deadline be rechecked at least every 100 ms.
            val n = port.read(buf, 100)
            if (n < 0) throw FlipperClosed(phase)
            if (n > 0) {
                try { queue.addAll(dec.feed(buf, n)) }
                catch (e: PbFormatException) { throw FlipperException(phase, "malformed frame: ${e.message}") }
            }
        }
        return try { Rpc.decodeMain(queue.removeFirst()) }
        catch (e: PbFormatException) { throw FlipperException(phase, "malformed message: ${e.message}") }
    }

    /**
     * Send one request and drain its reply. [onPart] gets each part whose
     * content matches [expect]; returning false stops further deliveries
     * and makes the call fail once the reply has been drained.
     */
    fun call(
        phase: Phase,
        content: Int,
        body: ByteArray,
        expect: Int,
        frameMs: Long = 4000,
        totalMs: Long = 20000,
        maxParts: Int = 4096,
        onPart: (MainMsg) -> Boolean,
    ) {
        synchronized(lock) {
        broken?.let { throw FlipperException(phase, "session unusable after earlier error: $it") }
        try {
        val id = nextId
        // Ids wrap from Int.MAX_VALUE back to 1, so 0 is never sent.
        nextId = if (nextId >= Int.MAX_VALUE) 1L else nextId + 1L
        port.write(Rpc.frame(Rpc.encodeMain(id, content, body)), 2000)
        val deadline = clock() + totalMs
        var parts = 0
        var stopped = false
        var foreign = 0
        while (true) {
            val msg = nextFrame(phase, frameMs, deadline)
            // This count covers the whole call, so the 65th unrelated message fails it and marks
            // the session broken.
            if (msg.commandId != id) {
                // Not a reply to this request: skip it, up to a limit.
                if (++foreign > 64) throw FlipperException(phase, "too many unrelated messages")
                continue
            }
            parts++
            if (parts > maxParts) throw FlipperException(phase, "reply has more than $maxParts parts")
            // Error parts that are not last are skipped but still count toward maxParts.
            if (msg.status != RpcStatus.OK) {
                // A status error on the last part ends this command only.
                if (!msg.hasNext) throw RpcStatusException(phase, msg.status)
                continue
            }
            // Content 4 and 0 are let through but never passed to onPart.
            if (msg.content != expect && msg.content != F.EMPTY &&
                msg.content != 0) {
                // Any other content type is rejected.
                throw FlipperException(phase, "unexpected reply type ${msg.content} (wanted $expect)")
            }
            // After onPart returns false, the loop still reads up to the last part so none of this
            // reply is left queued for the next call.
            if (!stopped && msg.content == expect && !onPart(msg)) stopped = true
            if (!msg.hasNext) break
        }
        if (stopped) throw FlipperException(phase, "reply larger than EzRadar's limit")
        } catch (e: RpcStatusException) {
            throw e  // command-local: the link is still good
        } catch (e: FlipperException) {
            // Any other failure, including a timeout or a failed write, makes every later call
            // fail at once.
            broken = e.message; throw e
        }
        }
    }

    /** Best-effort stop request; failures are ignored. */
    fun stop() {
        // A broken session would only throw, so the request is not sent.
        if (closed || broken != null) return
        runCatching { call(Phase.CLOSE, F.STOP_SESSION, byteArrayOf(), F.EMPTY,
            frameMs = 600, totalMs = 800, onPart = { true }) }
    }

    // ── Operations ─────────────────────────────────────────────────────

    /** Ping echoes our random bytes; mismatch means the peer isn't talking RPC. */
    fun ping(): Boolean {
        val nonce = ByteArray(4).also { SecureRandom().nextBytes(it) }
        var echo: ByteArray? = null
        call(Phase.PING, F.PING_REQ, Rpc.ping(nonce), F.PING_RESP, frameMs = 3000) { m ->
            echo = Rpc.bytesField1(m.body); true
        }
        // No matching part leaves echo null, which counts as a mismatch.
        return echo != null && nonce.contentEquals(echo)
    }

    @Throws(FlipperException::class)
    fun protobufVersion(): Pair<Long, Long> {
        var v: Pair<Long, Long>? = null
        call(Phase.VERSION, F.PROTOBUF_VERSION_REQ, byteArrayOf(),
            F.PROTOBUF_VERSION_RESP) { m -> v = Rpc.version(m.body); true }
        return v ?: throw FlipperException(Phase.VERSION, "no version in reply")
    }

    /** Shared collector for the device_info / power_info key-value streams. */
    private fun keyValues(phase: Phase, req: Int, resp: Int): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        call(phase, req, byteArrayOf(), resp, maxParts = 400) { m ->
            val (k, v) = Rpc.keyValue(m.body)
            // Entries past 300 are read but dropped, so a long list doesn't fail the call.
            if (out.size < 300) {
                // Strip control characters and cap the lengths.
                out.add(clean(k, 64) to clean(v, 200))
            }
            true
        }
        return out
    }

    fun deviceInfo(): List<Pair<String, String>> =
        keyValues(Phase.DEVICE_INFO, F.DEVICE_INFO_REQ, F.DEVICE_INFO_RESP)

    fun powerInfo(): List<Pair<String, String>> =
        keyValues(Phase.POWER_INFO, F.POWER_INFO_REQ, F.POWER_INFO_RESP)

    /** Everything the connect screen shows, in one shot. */
    fun snapshot(): DeviceSnapshot {
        if (!ping()) throw FlipperException(Phase.PING, "ping reply didn't match")
        val (maj, min) = protobufVersion()
        if (maj != SUPPORTED_PROTO_MAJOR) throw FlipperException(Phase.VERSION,
            "protobuf $maj.$min isn't supported (EzRadar speaks 0.x)")
        // The two info streams are best-effort: a status error leaves
        // them empty instead of failing the snapshot.
        fun optional(block: () -> List<Pair<String, String>>) = try { block() }
        catch (e: RpcStatusException) { emptyList() }
        val device = optional { deviceInfo() }
        val power = optional { powerInfo() }
        return DeviceSnapshot(maj, min, device, power)
    }

    @Throws(FlipperException::class)
    fun list(path: String, max: Int = 500): Pair<List<RemoteFile>, Boolean> {
        FlipperPaths.requireBrowsable(path)
        val out = mutableListOf<RemoteFile>()
        var full = false
        call(Phase.STORAGE, F.STORAGE_LIST_REQ, Rpc.path(path),
            F.STORAGE_LIST_RESP, totalMs = 30000, maxParts = 2000) { m ->
            for (f in Rpc.files(m.body)) {
                // Extra entries only set the flag, so the reply is still drained in full.
                if (out.size >= max) { full = true; continue }
                // Skip — don't fail the folder — over one invalid entry name.
                if (FlipperPaths.validName(f.name)) out.add(RemoteFile(f.name, f.isDir, f.size, byteArrayOf()))
            }
            true
        }
        return out to full
    }

    @Throws(FlipperException::class)
    fun stat(path: String): RemoteFile {
        FlipperPaths.requireImportable(path)
        var r: RemoteFile? = null
        call(Phase.STORAGE, F.STORAGE_STAT_REQ, Rpc.path(path),
            F.STORAGE_STAT_RESP) { m -> r = Rpc.file(Rpc.bytesField1(m.body)); true }
        return r ?: throw FlipperException(Phase.STORAGE, "no file info")
    }

    /** Unix mtime; null when the firmware reports no usable time (0 or
     *  less) or answers with a status error. */
    fun timestamp(path: String): Long? {
        FlipperPaths.requireImportable(path)
        var t: Long? = null
        try {
        call(Phase.STORAGE, F.STORAGE_TIMESTAMP_REQ, Rpc.path(path),
            F.STORAGE_TIMESTAMP_RESP) { m ->
            val v = Rpc.timestamp(m.body); t = if (v <= 0) null else v; true
        }
        } catch (e: RpcStatusException) {
            // Status errors leave the time unknown.
        }
        return t
    }

    /** Whole-file read for the files worth importing. Over-size files are
     *  refused *before* streaming, and the part budget is derived from
     *  [max]. */
    @Throws(FlipperException::class)
    fun read(path: String, max: Int = 256 * 1024): ByteArray {
        val stat = stat(path)
        if (stat.isDir) throw FlipperException(Phase.STORAGE, "that's a folder")
        // The size check here does not replace the in-stream guard, because the data sent may
        // exceed what stat reported.
        if (stat.size > max) throw FlipperException(Phase.STORAGE,
            "file is ${stat.size} bytes; EzRadar imports files up to $max bytes")
        val out = ByteArrayOutputStream()
        call(Phase.STORAGE, F.STORAGE_READ_REQ, Rpc.path(path),
            F.STORAGE_READ_RESP, totalMs = 60000,
            maxParts = (max / 64) + 64) { m ->
            val d = Rpc.file(Rpc.bytesField1(m.body)).data
            // Guard against receiving more data than stat reported.
            if (out.size() + d.size > max) return@call false
            out.write(d); true
        }
        return out.toByteArray()
    }
}
