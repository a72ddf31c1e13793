/*
 * Loads a tab-separated vendor list from the app's assets into memory once, then answers MAC
 * address lookups by the longest known prefix. Each "V" row appends a category and a name, and its
 * position becomes an index. Every other row maps a hex prefix to such an index. lookup calls load
 * itself if the data is not loaded yet.
 */
package com.dalrono.signal.oui

import android.content.Context
import com.dalrono.signal.scan.Category

class OuiDb(private val ctx: Context) {

    @Volatile private var loaded = false
    private val names = ArrayList<String>()
    private val cats = ArrayList<Category>()
    private val map = HashMap<String, Int>(80_000)

    var header: String = ""
        private set

    @Synchronized
    fun load() {
        if (loaded) return
        ctx.assets.open("oui.tsv").bufferedReader().useLines { seq ->
            for (line in seq) {
                if (line.isEmpty()) continue
                // Only the last comment line is kept as the header.
                if (line[0] == '#') { header = line.substring(1).trim(); continue }
                if (line.startsWith("V\t")) {
                    val p = line.split('\t', limit = 3)
                    cats.add(Category.fromCode(p[1][0]))
                    names.add(p[2])
                } else {
                    val t = line.indexOf('\t')
                    // Rows with no tab, or with a tab as the first character, are skipped. A
                    // non-numeric index throws NumberFormatException.
                    if (t > 0) map[line.substring(0, t)] = line.substring(t + 1).toInt()
                }
            }
        }
        loaded = true
    }

    val size: Int get() = map.size

    fun lookup(mac: String): OuiMatch? {
        if (!loaded) load()
        val hex = normalizeMac(mac)
        if (hex.length < 6) return null
        // The longest prefix wins. For example, "00:1A:2B:3C:4D:5E" becomes "001A2B3C4D5E", which
        // is tried as "001A2B3C4", then "001A2B3", then "001A2B".
        for (len in intArrayOf(9, 7, 6)) {
            if (hex.length < len) continue
            val idx = map[hex.substring(0, len)] ?: continue
            return OuiMatch(hex.substring(0, len), names[idx], cats[idx])
        }
        return null
    }

    companion object {
        fun normalizeMac(s: String): String {
            val sb = StringBuilder()
            for (c in s.uppercase()) if (c in '0'..'9' || c in 'A'..'F') sb.append(c)
            return sb.toString()
        }
        // bit 1 of first octet set => locally administered
        fun isLocallyAdministered(mac: String): Boolean {
            val h = normalizeMac(mac)
            if (h.length < 2) return false
            // For example, "02" gives 0x02 and 0x02, so the result is true; "00" gives false.
            return (h.substring(0, 2).toInt(16) and 0x02) != 0
        }
    }
}
