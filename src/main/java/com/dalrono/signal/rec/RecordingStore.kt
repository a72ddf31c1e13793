/*
 * Keeps one Java Properties sidecar per recording in dir, named after the recording id and stored
 * beside the recording file. newMeta reserves a free id and writes the first sidecar; finish and
 * recoverInterrupted rewrite it through write, filling in end time, state and byte count from the
 * recording file on disk. list reads each sidecar through read and sorts the result newest first.
 * delete removes both files.
 */
package com.dalrono.signal.rec

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties

/** Persists and reads recording metadata sidecars (*.meta) in the recordings directory. */
class RecordingStore(val dir: File) {
    /**
     * Second resolution, so two recordings of one kind started in the same second share a base id
     * and need the serial loop in newMeta.
     */
    private val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    init { dir.mkdirs() }

    /** Reserve a collision-free base name, then persist the new recording's metadata. */
    fun newMeta(kind: RecKind, now: Long): RecMeta {
        var id = "EzRadar_${stamp.format(Date(now))}_${kind.name.lowercase(Locale.ROOT)}"
        var serial = 1
        while (File(dir,"$id.${kind.ext}").exists() || File(dir,"$id.meta").exists())
            // substringBefore drops any earlier "-n" suffix, so a taken "<base>" becomes
            // "<base>-2", then "<base>-3", never "<base>-2-3".
            id = "${id.substringBefore("-")}-${++serial}"
        return RecMeta(id,kind,"$id.${kind.ext}",now).also(::write)
    }

    fun file(m: RecMeta) = File(dir, m.fileName)
    fun write(m: RecMeta) {
        val p = Properties().apply {
            put("id",m.id); put("kind",m.kind.name); put("file",m.fileName)
            put("start",m.startedAt.toString()); put("end",m.endedAt.toString())
            put("state",m.state.name); put("reason",m.reason); put("bytes",m.bytes.toString())
        }
        val tmp = File(dir, "${m.id}.meta.tmp")
        FileOutputStream(tmp).use { p.store(it, "EzRadar recording") }
        // The sidecar is written in full to the temp file first, so a crash mid-write leaves the
        // previous sidecar untouched.
        tmp.renameTo(File(dir, "${m.id}.meta"))        // atomic-ish replace
    }
    /**
     * A missing key, bad number or unknown enum name turns into null, so list silently skips that
     * sidecar.
     */
    fun read(f: File): RecMeta? = runCatching {
        val p = Properties(); FileInputStream(f).use { p.load(it) }
        RecMeta(p.getProperty("id"), RecKind.valueOf(p.getProperty("kind")), p.getProperty("file"),
            p.getProperty("start").toLong(), p.getProperty("end").toLong(),
            RecState.valueOf(p.getProperty("state")), p.getProperty("reason",""), p.getProperty("bytes").toLong())
    }.getOrNull()

    /** All recordings, newest first. */
    fun list(): List<RecMeta> = (dir.listFiles { f -> f.name.endsWith(".meta") } ?: emptyArray())
        .mapNotNull(::read).sortedByDescending { it.startedAt }

    /** Finalize a completed/failed stream. A successful finish with no bytes is a failure, not completion. */
    fun finish(m: RecMeta, state: RecState, reason: String, now: Long): RecMeta {
        val f = file(m)
        // Only a COMPLETE finish is checked; a missing or zero-length file downgrades it to FAILED
        // and extends the reason.
        val noData = state == RecState.COMPLETE && (!f.exists() || f.length() == 0L)
        return m.copy(endedAt = now, state = if (noData) RecState.FAILED else state,
            reason = if (noData) "$reason; no data was written" else reason,
            bytes = if (f.exists()) f.length() else 0L).also(::write)
    }

    /** Marks every RECORDING sidecar other than [activeId] as interrupted; returns how many were marked. */
    fun recoverInterrupted(activeId: String?, now: Long): Int = list().count { m ->
        if (m.state != RecState.RECORDING || m.id == activeId) false else {
            val f = file(m)
            // End time is the file's last change, clamped so it never precedes the start.
            write(m.copy(endedAt = if (f.exists()) maxOf(m.startedAt, f.lastModified()) else m.startedAt,
                state = RecState.INTERRUPTED,
                reason = "EzRadar stopped before the recording was finalized; the file may be incomplete or unplayable.",
                bytes = if (f.exists()) f.length() else 0L))
            true
        }
    }

    fun delete(m: RecMeta): Boolean {
        // Counts as deleted when the file is already absent; false only when it exists and delete
        // fails. Both deletes are always attempted.
        val recordingDeleted = !file(m).let { it.exists() && !it.delete() }
        val sidecarDeleted = !File(dir, "${m.id}.meta").let { it.exists() && !it.delete() }
        return recordingDeleted && sidecarDeleted
    }
}
