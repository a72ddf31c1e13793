package com.dalrono.signal.online

import java.io.File

/**
 * Cached per-district camera-status lists, kept in [dir]; entries found here
 * take the place of the bundled camera data.
 */
class CamListStore(private val dir: File) {
    /**
     * cameras counts only districts parsed and written in this refresh. NotModified districts add
     * nothing.
     */
    data class Report(val ok: List<Int>, val failed: Map<Int, String>, val cameras: Int)

    /** Cameras parsed from the cached district files, by match key. */
    @Volatile var overrides: Map<String, LiveCamInfo> = emptyMap()
        private set

    /** Newest cached district file's modification time, for the status sheet. */
    @Volatile var refreshedAtMs: Long? = null
        private set

    /**
     * Builds a new map and publishes it in one assignment, so readers never see a partial set. A
     * later district overwrites an earlier one that has the same match key.
     */
    fun load() {
        val out = HashMap<String, LiveCamInfo>()
        var newest: Long? = null
        for (d in 1..12) {
            val f = File(dir, "cctvStatusD%02d.json".format(d))
            if (!f.exists()) continue
            runCatching { CctvParser.parse(f.readText()) }.getOrNull()?.forEach { out[it.matchKey] = it }
            // An unparseable file still counts toward the newest time. The value stays null when
            // no file exists.
            newest = maxOf(newest ?: 0L, f.lastModified())
        }
        overrides = out
        refreshedAtMs = newest
    }

    /** Fresh data when a refresh has touched this camera, the bundled snapshot otherwise. */
    fun resolve(bundled: LiveCamInfo): LiveCamInfo = overrides[bundled.matchKey] ?: bundled

    /** Fetch all 12 districts in sequence, parsing each body before writing it,
     *  so a bad district never clobbers good data. Stops early when offline. */
    fun refresh(client: OnlineClient, onProgress: (Int) -> Unit = {}): Report {
        val ok = mutableListOf<Int>()
        val failed = LinkedHashMap<Int, String>()
        var n = 0
        dir.mkdirs()
        for (d in 1..12) {
            onProgress(d)
            when (val r = client.fetch(Urls.cctvDistrict(d), Purpose.CAMERA_LIST, timeoutMs = 30_000)) {
                is NetResult.Ok -> {
                    val text = r.body.toString(Charsets.UTF_8)
                    val parsed = runCatching { CctvParser.parse(text) }.getOrNull()
                    // Only a body that parses gets written, so a failed district keeps its
                    // previous file.
                    if (parsed == null) failed[d] = NetError.BAD_DATA.text
                    else {
                        File(dir, "cctvStatusD%02d.json".format(d)).writeText(text)
                        ok.add(d); n += parsed.size
                    }
                }
                is NetResult.NotModified -> ok.add(d) // current stamp already on disk
                is NetResult.Fail -> { failed[d] = r.message; if (r.error == NetError.OFF) break }
            }
        }
        // Reloads every cached file, including districts this run did not touch.
        load()
        return Report(ok, failed, n)
    }
}
