package com.dalrono.signal.map

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reassembles a multi-part map pack from its part files. Resumable: add parts one at a time
 * across picker sessions; state lives in the work dir.
 *
 * Work dir contents:
 *  - `assembling.bin` — sparse file; each part is written at its byte offset.
 *  - `parts.json`     — {packId, parts, totalBytes, have:[…], first:{…}} (first for totalSha256).
 *
 * Integrity is layered so both failure classes are caught:
 *  - each part file's embedded per-part SHA-256 → damaged part, caught at add time;
 *  - the joined file's streamed SHA-256 vs the header's totalSha256 → a part that SLIPPED IN
 *    from another pack, caught at finish time (a part passes its own checksum, only the join
 *    fails).
 */
class PartAssembler(private val dir: File) {

    private val data = File(dir, "assembling.bin")
    private val meta = File(dir, "parts.json")

    data class Status(val packId: String, val parts: Int, val have: List<Int>, val totalBytes: Long) {
        val missing get() = (1..parts).filterNot { it in have }
        val complete get() = missing.isEmpty()
    }

    /**
     * Returns null when either work file is missing or parts.json can't be parsed; after discard()
     * or clearMeta() it is always null.
     */
    fun status(): Status? = runCatching {
        if (!meta.exists() || !data.exists()) return null
        val o = JSONObject(meta.readText())
        val have = o.getJSONArray("have").let { a -> (0 until a.length()).map { a.getInt(it) }.sorted() }
        Status(o.getString("packId"), o.getInt("parts"), have, o.getLong("totalBytes"))
    }.getOrNull()

    private fun firstOf(): PartHeader? = runCatching {
        PartHeader.fromJson(JSONObject(meta.readText()).getJSONObject("first"))
    }.getOrNull()

    fun discard() { data.delete(); meta.delete() }

    /**
     * Validate and store one part read from [inp]. Throws [PackPartException] with the precise
     * reason — corrupt part, wrong pack, duplicate.
     * [onBytes] reports part-data bytes written, for the progress UI.
     */
    fun add(inp: InputStream, onBytes: (Long) -> Unit = {}): Status {
        // Reads the header off the same stream, so the part's data bytes are read from inp right
        // after it.
        val h = PackParts.readHeader(inp)
        // The part's byte range must lie inside the pack it declares, so that writing it never
        // touches or grows the data file beyond the pack's own length.
        if (h.parts < 1 || h.part !in 1..h.parts || h.totalBytes < 0 || h.offset < 0 || h.bytes < 0 ||
            h.offset > h.totalBytes || h.bytes > h.totalBytes - h.offset
        ) {
            // bytes is checked against totalBytes - offset, not offset + bytes, so a huge offset
            // can't overflow a Long. With totalBytes 100 and offset 90, at most 10 bytes pass.
            throw PackPartException(
                "This file isn't a valid map pack part (its header is damaged). Copy it again.",
            )
        }
        dir.mkdirs()
        var cur = status()
        var f = firstOf()
        if (cur == null || f == null) {
            // Cannot tell whether this part belongs to any existing in-progress import without
            // its metadata; start over on the safe side.
            data.delete(); meta.delete()
            cur = null; f = null
        } else if (f.totalSha256 != h.totalSha256 || f.parts != h.parts || f.totalBytes != h.totalBytes) {
            // packId alone never triggers this: a pack is matched by totalSha256, part count and
            // total length.
            throw PackPartException(
                "Part ${h.part} of ${h.parts} belongs to a different pack (${h.packId}) than the parts " +
                    "already added (${cur.packId}, ${cur.have.size} of ${cur.parts}). " +
                    "Use Discard parts to start over with this pack.",
            )
        } else if (h.part in cur.have) {
            // Rejected before any write, so a verified part's bytes are never overwritten by a
            // second copy.
            throw PackPartException(
                "Part ${h.part} of ${h.parts} was already added (duplicate). " +
                    "Still missing: ${cur.missing.joinToString()}.",
            )
        }
        // Write the part's bytes at its offset in the sparse data file, hashing them as they go.
        val sha = java.security.MessageDigest.getInstance("SHA-256")
        RandomAccessFile(data, "rw").use { raf ->
            if (raf.length() < h.totalBytes) raf.setLength(h.totalBytes) // sparse extend
            raf.seek(h.offset)
            val buf = ByteArray(1 shl 20)
            var left = h.bytes
            var done = 0L
            while (left > 0) {
                // Capped at the bytes still owed, so the stream isn't consumed past the part and
                // the trailing-byte check below still sees any extra data.
                val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) throw PackPartException(
                    "Part ${h.part} of ${h.parts} is incomplete (file ends early). Copy it again.",
                )
                raf.write(buf, 0, n)
                sha.update(buf, 0, n)
                left -= n
                done += n
                // Reports the running total for this part, not the size of each chunk.
                onBytes(done)
            }
            // Bytes beyond the length the header declares mean the wrong file was picked (or it
            // was re-encoded/padded). The digest only covers the declared bytes, so any trailing
            // byte is rejected here.
            if (inp.read() >= 0) throw PackPartException(
                "Part ${h.part} of ${h.parts} has extra data at the end; it isn't the original file.",
            )
        }
        if (PackParts.hex(sha.digest()) != h.sha256) {
            // The part's own bytes don't match its embedded checksum. It isn't recorded in the
            // meta, so parts already verified stay and the user can just copy the bad file again.
            // A fresh import (no verified parts) is dropped entirely.
            if (cur == null) discard()
            throw PackPartException(
                "Part ${h.part} of ${h.parts} is damaged (checksum mismatch). " +
                    "Copy it again and re-add it.",
            )
        }
        // Meta is updated only after the bytes are written and verified. A crash before this
        // leaves the part unrecorded, and it can simply be added again. The list has no duplicates
        // because duplicates were rejected above.
        val have = (cur?.have ?: emptyList()).plus(h.part).sorted()
        val json = JSONObject()
            .put("packId", h.packId)
            .put("parts", h.parts)
            .put("totalBytes", h.totalBytes)
            .put("have", JSONArray(have))
            .put("first", (f ?: h).toJson())
        // Written beside meta in the same dir so the rename doesn't cross file systems.
        val tmp = File(dir, "parts.json.tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(meta) // atomic-ish: a torn write never leaves a half-meta
        return Status(h.packId, h.parts, have, h.totalBytes)
    }

    /**
     * All parts present: verify the joined file's digest against the header's totalSha256 and
     * return it. Discards the whole import on mismatch — the slipped-in part must not poison the
     * next import attempt.
     */
    fun finish(): File {
        val st = status() ?: throw PackPartException("No pack parts have been added.")
        if (!st.complete) throw PackPartException(
            "Missing part(s) ${st.missing.joinToString()} of ${st.parts}.",
        )
        val f = firstOf()
            ?: throw PackPartException("Damaged import state. Use Discard parts and add them again.")
        // A missing total checksum is treated as damage, not as "skip the check".
        val want = f.totalSha256
            ?: throw PackPartException("Damaged import state. Use Discard parts and add them again.")
        val sha = java.security.MessageDigest.getInstance("SHA-256")
        FileInputStream(data).use { fi ->
            val buf = ByteArray(1 shl 20)
            while (true) {
                val n = fi.read(buf); if (n < 0) break
                sha.update(buf, 0, n)
            }
        }
        val length = data.length()
        // Both the declared length and the digest of every byte must match.
        if (length != st.totalBytes || PackParts.hex(sha.digest()) != want) {
            discard() // the union is wrong — drop EVERYTHING, including the slipped-in part
            throw PackPartException(
                "The joined pack doesn't match its checksum, so it wasn't installed. " +
                    "Add all parts again.",
            )
        }
        // This is the work file itself; a later discard() deletes it.
        return data
    }

    /** Drop the meta file only, leaving the data file in place. */
    fun clearMeta() { meta.delete() }
}
