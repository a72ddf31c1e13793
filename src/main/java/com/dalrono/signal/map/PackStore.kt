package com.dalrono.signal.map

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/** Holds the currently installed detail pack and its import lifecycle. */
object PackStore {
    @Volatile private var checked = false
    @Volatile var pack: DetailPack? = null
        private set

    /** Pack-part assembly progress, or null if none is in progress. */
    val parts = MutableStateFlow<PartAssembler.Status?>(null)
    private fun assembler(ctx: Context) = PartAssembler(File(File(ctx.filesDir, "packs"), "parts"))

    /** Decoded tiles, keyed by (tx,ty). */
    val tiles = TileCache()

    /** Prepared street labels per tile, keyed by (tx,ty). Computed once per tile by
     *  StreetLabels.prepare; keeps at most 48 tiles, least recently used dropped first. */
    internal val labels = object : LinkedHashMap<Pair<Int, Int>, List<LabelLine>>(64, 0.75f, true) {
        // With access order on (the `true` argument), this drops the least recently read or
        // written tile once more than 48 are held.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<Int, Int>, List<LabelLine>>?) = size > 48
        override fun get(key: Pair<Int, Int>) = synchronized(this) { super.get(key) }
        override fun put(key: Pair<Int, Int>, value: List<LabelLine>) = synchronized(this) { super.put(key, value) }
        override fun clear() = synchronized(this) { super.clear() }
    }

    sealed interface State {
        data object None : State
        data class Copying(val done: Long, val total: Long) : State
        data class Ready(val bytes: Long, val tiles: Int, val built: String, val osm: String) : State
        data class Error(val message: String) : State
    }
    val state = MutableStateFlow<State>(State.None)
    val note = MutableStateFlow<String?>(null)

    fun file(ctx: Context) = File(File(ctx.filesDir, "packs"), "ca-detail.sgpk")

    /** Installs an already-open pack directly, bypassing the import/open path. */
    fun installForTest(p: DetailPack?) {
        synchronized(this) {
            pack = p; checked = true; tiles.clear(); labels.clear()
        }
        state.value = p?.let { State.Ready(it.sizeBytes, it.tileCount, it.header.optString("built"), it.header.optString("osmTimestamp")) } ?: State.None
    }

    /** Loads the tiles covering the box that aren't cached yet, with their labels.
     *  Returns true when any new tile was loaded. */
    fun load(box: WorldBox, max: Int = 40): Boolean {
        val p = pack ?: return false
        val needed = p.tilesFor(box, max)
        var any = false
        needed.forEach { k ->
            if (k in tiles) return@forEach
            // A tile that fails to read is cached as empty, so it is not retried while it stays in
            // the cache.
            val t = runCatching { p.tile(k.first, k.second) }.getOrNull() ?: emptyList()
            // Only named lines of kind 6 and up get street labels.
            val labelRoads = t.filter { it.kind >= 6 && it.name.isNotEmpty() }
            labels[k] = StreetLabels.prepare(labelRoads.map { Triple(it.kind, it.name, it.pts) })
            // Stored after its labels, so any tile found in `tiles` already has its label entry.
            tiles[k] = t
            any = true
        }
        return any
    }

    /** Open the installed pack once, lazily. If it can't be read, surface an Error
     *  instead of throwing. */
    fun ensure(ctx: Context): DetailPack? {
        // Fast path without the lock; `checked` is volatile, so a thread that sees it true also
        // sees the `pack` written before it.
        if (checked) return pack
        synchronized(this) {
            if (checked) return pack
            // Set before the open attempt, so a pack that fails to open is not retried on later
            // calls. The Error state stays until import or remove.
            checked = true
            val f = runCatching { file(ctx) }.getOrNull() ?: return null
            parts.value = assembler(ctx).status()
            if (f.exists()) runCatching { DetailPack.open(f) }
                .onSuccess { setPack(it) }
                .onFailure { state.value = State.Error("The imported detail pack can't be read (${it.message}). Remove it and import again.") }
        }
        return pack
    }

    private fun setPack(p: DetailPack) {
        pack = p
        state.value = State.Ready(p.sizeBytes, p.tileCount, p.header.optString("built"), p.header.optString("osmTimestamp"))
    }

    /** Copy the picked file into app-private storage, check that it opens as a pack,
     *  then install it. Returns once installed (or with state=Error). */
    fun import(ctx: Context, uri: Uri) {
        val dir = File(ctx.filesDir, "packs").apply { mkdirs() }
        val tmp = File(dir, "import.tmp")
        try {
            // Falls back to -1 when the provider reports no length or the query throws, so
            // Copying.total can be -1.
            val total = runCatching { ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
            state.value = State.Copying(0, total)
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(1 shl 20); var done = 0L; var last = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        // Progress is published only after more than 4 MiB (4,194,304 bytes)
                        // beyond the last report, to limit StateFlow updates.
                        if (done - last > (4 shl 20)) { last = done; state.value = State.Copying(done, total) }
                    }
                }
            } ?: throw IllegalArgumentException("Couldn't open the file.")
            // The copy is validated before the current pack is touched, so a bad file leaves the
            // installed pack in place.
            DetailPack.open(tmp).close()                       // throws if the copy isn't a readable pack
            synchronized(this) {
                // The old pack is closed before its file is deleted and replaced by the rename.
                pack?.close(); pack = null; tiles.clear(); labels.clear()  // close the old pack before replacing its file
                val final = file(ctx); final.delete()
                if (!tmp.renameTo(final)) throw IllegalStateException("Couldn't save the pack.")
                // Marks the store as checked so that ensure doesn't open the file a second time.
                setPack(DetailPack.open(final)); checked = true
            }
        } catch (e: Exception) {
            // Any failure removes the partial copy. If it happens after the old pack was closed,
            // `pack` is already null and the message says nothing about a previous pack.
            tmp.delete()
            state.value = State.Error("Not imported: ${e.message ?: "unknown error"}" +
                if (pack != null) " (the previous pack is still installed and in use)" else "")
        }
    }

    private fun displayName(ctx: Context, uri: Uri): String = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"

    /** Import whichever files were picked: a complete pack directly, or pack parts
     *  into the resumable assembler, installing the pack once all parts are there. */
    fun importAll(ctx: Context, uris: List<Uri>) {
        if (uris.isEmpty()) return
        note.value = null
        val asm = assembler(ctx)
        val msgs = mutableListOf<String>()
        var imported = false
        for (uri in uris) {
            val fname = displayName(ctx, uri)
            val type = runCatching {
                ctx.contentResolver.openInputStream(uri)!!.use { inp ->
                    val head = ByteArray(4); var off = 0
                    // A single read may return fewer than 4 bytes, so it loops. A file shorter
                    // than 4 bytes is treated as OTHER.
                    while (off < 4) { val n = inp.read(head, off, 4 - off); if (n < 0) break; off += n }
                    if (off < 4) PackParts.Type.OTHER else PackParts.typeOf(head)
                }
            }.getOrNull()
            when (type) {
                null -> msgs += "$fname: couldn't open the file."
                PackParts.Type.OTHER -> msgs += "$fname isn't an EzRadar pack or pack part."
                PackParts.Type.WHOLE_PACK -> {
                    // A whole pack is imported only when it is the only file picked; mixed with
                    // parts it is rejected.
                    if (uris.size > 1) msgs += "$fname is a complete pack; pick it on its own."
                    else { import(ctx, uri); imported = true }
                }
                PackParts.Type.PART -> try {
                    val total = runCatching { ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
                    ctx.contentResolver.openInputStream(uri)!!.use { inp ->
                        // Skip the 4 magic bytes typeOf has already checked.
                        val magicSkip = 4L; inp.skip(magicSkip)
                        var last = 0L
                        parts.value = asm.add(inp) { done ->
                            if (done - last > (4 shl 20)) { last = done; state.value = State.Copying(done, total) }
                        }
                    }
                } catch (e: PackPartException) {
                    msgs += "$fname: ${e.message}"
                } catch (e: Exception) {
                    msgs += "$fname: couldn't be read (${e.message})."
                }
            }
        }
        // A whole-pack import sets its own state, so the assembler status and note are left alone.
        if (imported) return
        val st = asm.status(); parts.value = st
        // Joining starts only once the assembler reports every part present.
        if (st != null && st.complete) try {
            val assembled = asm.finish()
            DetailPack.open(assembled).close()               // throws if the joined file isn't a readable pack
            synchronized(this) {
                pack?.close(); pack = null; tiles.clear(); labels.clear()
                val final = file(ctx); final.delete()
                if (!assembled.renameTo(final)) throw IllegalStateException("Couldn't save the pack.")
                // Part metadata is cleared only after the rename succeeds, so a failed join keeps
                // the collected parts for another try.
                asm.clearMeta(); parts.value = null
                setPack(DetailPack.open(final)); checked = true
            }
            note.value = (listOf("All ${st.parts} parts added, checksum OK, pack installed.") + msgs).joinToString("\n")
            return
        } catch (e: Exception) {
            parts.value = asm.status()
            msgs += e.message ?: "Joining the parts failed."
        }
        val cur = pack
        // Replaces any Copying progress left by part adds with the installed pack's state, or
        // None.
        state.value = cur?.let { State.Ready(it.sizeBytes, it.tileCount, it.header.optString("built"), it.header.optString("osmTimestamp")) } ?: State.None
        val progress = parts.value?.let { "Parts added: ${it.have.joinToString()} of ${it.parts}. Still missing: ${it.missing.joinToString()}. Tap Import again and pick the missing part(s)." }
        note.value = (listOfNotNull(progress) + msgs).joinToString("\n").takeIf { it.isNotEmpty() }
    }

    fun discardParts(ctx: Context) { assembler(ctx).discard(); parts.value = null; note.value = null }

    fun remove(ctx: Context) {
        synchronized(this) {
            pack?.close(); pack = null; tiles.clear(); labels.clear()
            // Marked checked so that ensure doesn't look for the file again and reports nothing.
            file(ctx).delete(); checked = true
        }
        state.value = State.None
    }
}
