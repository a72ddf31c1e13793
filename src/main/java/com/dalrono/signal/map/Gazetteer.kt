package com.dalrono.signal.map

/**
 * The offline place-name index (assets/gazetteer_ca.bin): cities, towns, districts,
 * neighbourhoods, counties and landmarks.
 *
 * Entry kinds: 1 city, 2 town, 3 district, 4 neighbourhood, 5 county, 6 landmark, 7 park,
 * 8 lake or region.
 *
 * Format: magic "SGGZ" | version byte (=1) | entryCount, then per entry:
 *   kind | name | what | county | altCount + altCount names | rank (lower is more important)
 *   | lonE5 zigzag | latE5 zigzag
 * Numbers are unsigned LEB128 varints (coordinates zigzag-encoded, degrees x 100000); a name is
 * its byte length + UTF-8. The blob must be consumed exactly.
 */
class Gazetteer(val entries: List<GazEntry>) {

    /** A search match; a lower [score] is better. */
    class Hit(val score: Int, val e: GazEntry)

    /** Nearest entry of [kinds] within [maxKm], or null. */
    fun nearestCity(lat: Double, lon: Double, maxKm: Double = 25.0, kinds: Set<Int> = setOf(1, 2, 3, 4)): GazEntry? =
        entries.filter { it.kind in kinds }
            .map { it to metersBetween(lat, lon, it.lat, it.lon) }
            .filter { it.second <= maxKm * 1000.0 }
            .minByOrNull { it.second }?.first

    /**
     * Matches for [q], best first, at most [limit]. The score is tier * 20 + match: tier 1 when a
     * [city] was typed that names neither the entry, its county nor its description, else 0;
     * match 0 exact name, 1 exact alternate name, 2 name prefix, 3 alternate prefix, 4 a later
     * word of the name, 10 + edits for a close spelling.
     */
    fun search(q: String, city: String?, limit: Int): List<Hit> {
        val n = PlaceNorm.norm(q)
        if (n.isEmpty()) return emptyList()
        val c = city?.let { PlaceNorm.norm(it).removeSuffix(" county").trim() }?.ifEmpty { null }
        val typos = PlaceNorm.allowedTypos(n.length)
        val out = ArrayList<Hit>()
        for (e in entries) {
            val m = when {
                e.norm == n -> 0
                n in e.altNorm -> 1
                e.norm.startsWith(n) -> 2
                e.altNorm.any { it.startsWith(n) } -> 3
                e.norm.contains(" $n") -> 4
                typos > 0 -> PlaceNorm.dist(n, e.norm, typos).takeIf { it <= typos }?.let { 10 + it }
                else -> null
            } ?: continue
            val inCity = c == null || e.norm == c || PlaceNorm.norm(e.county) == c || PlaceNorm.norm(e.what).contains(c)
            out += Hit((if (inCity) 0 else 20) + m, e)
        }
        return out.sortedWith(compareBy({ it.score }, { it.e.rank })).take(limit)
    }

    companion object {
        fun decode(b: ByteArray): Gazetteer {
            require(b.size > 5 && String(b, 0, 4, Charsets.US_ASCII) == "SGGZ" && b[4] == 1.toByte()) {
                "not a gazetteer v1"
            }
            var at = 5
            fun uv(): Long {
                var r = 0L; var sh = 0
                while (true) {
                    val x = b[at++].toInt() and 0xFF
                    r = r or ((x and 0x7F).toLong() shl sh); sh += 7
                    if (x < 0x80) return r
                }
            }
            fun zz(): Long = uv().let { (it ushr 1) xor -(it and 1L) }
            fun str(): String { val l = uv().toInt(); return String(b, at, l, Charsets.UTF_8).also { at += l } }
            val entries = List(uv().toInt()) {
                val kind = uv().toInt(); val name = str(); val what = str(); val county = str()
                val alt = List(uv().toInt()) { str() }
                val rank = uv().toInt()
                val lon = zz() / 100_000.0
                val lat = zz() / 100_000.0
                GazEntry(kind, name, what, county, alt, rank, lon, lat)
            }
            check(at == b.size) { "trailing bytes in gazetteer" }
            return Gazetteer(entries)
        }
    }
}
