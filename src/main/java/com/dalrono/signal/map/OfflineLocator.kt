package com.dalrono.signal.map

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Offline search over the bundled map data:
 *   - Layer 1: latitude/longitude
 *   - Layer 2: street addresses, from the California detail pack or the address index
 *   - Layer 3: intersections and name search over the gazetteer, the basemap lines and the pack
 */
class OfflineLocator(
    private val base: Basemap,
    private val addr: AddressIndex?,
    private val gaz: Gazetteer? = null,
    /** Supplies the California detail pack, if any; asked again on every use. */
    private val packProvider: () -> DetailPack? = { null },
) {
    /** Named lines worth matching by road name: skip unnamed lines and LOD 1 lines. */
    private val namedBase: List<MapLine> by lazy {
        // The filter runs once, on first use.
        base.lines.filter { it.name.isNotEmpty() && it.lod != MapKind.LOD_OVERVIEW }
    }
    // The provider is asked on every read, so one search may see different packs.
    private val pack: DetailPack? get() = packProvider()

    /** Nearest gazetteer city, or the closest basemap place label as a fallback. */
    fun locality(lat: Double, lon: Double): String {
        gaz?.nearestCity(lat, lon)?.let { return it.name }
        val x = Mercator.x(lon); val y = Mercator.y(lat)
        // An empty string is returned when the basemap has no places.
        return base.places.minByOrNull { hypot(it.x - x, it.y - y) }?.name ?: ""
    }

    /** Nearest gazetteer city or town (kinds 1 and 2), else [locality]. */
    private fun town(lat: Double, lon: Double): String =
        gaz?.nearestCity(lat, lon, 60.0, setOf(1, 2))?.name ?: locality(lat, lon)

    /** Message for queries located outside California. */
    private fun outsideMessage(q: String, region: String): String =
        "\"$q\" is in $region, outside EzRadar's offline California data " +
        "(EzRadar covers California only). Use Look up in maps app to find it in another app."

    fun search(raw: String, limit: Int = 12): GoResult {
        val q = raw.trim()
        if (q.isEmpty()) return GoResult.NotFound("Type coordinates, an address, an intersection or a California place.")

        // Layer 1: coordinates win first, and a coordinate-shaped input never falls through.
        when (val p = CoordParser.parse(q)) {
            is CoordParse.Ok -> return GoResult.Found(
                listOf(GoTarget(p.lat, p.lon, "${CoordParser.fmt(p.lat)}, ${CoordParser.fmt(p.lon)}",
                    Precision.COORDINATES)))
            is CoordParse.Invalid -> return GoResult.BadCoordinates(p.reason)
            // Only non-coordinate input continues to the ZIP check, the address path and name
            // search.
            CoordParse.NotCoordinates -> {}
        }

        // ZIP-only input isn't searchable offline.
        if (q.matches(Regex("\\d{5}(-\\d{4})?"))) return GoResult.NotFound(
            "ZIP-code-only search isn't available offline. Add a street address or a place name.")

        // Out-of-state queries get a message instead of a match.
        NotCalifornia.regionIn(q)?.let { return GoResult.NotFound(outsideMessage(q, it)) }
        // A trailing ZIP is removed before the state name. If nothing is left, the raw query is
        // used.
        val bare = NotCalifornia.stripCalifornia(
            q.replace(Regex("[,\\s]+\\d{5}(-\\d{4})?\\s*$"), "")).ifEmpty { q }

        // Layer 3 (b): intersections, "A & B" / "A and B" / "A at B"
        Regex("^(.+?)\\s+(?:&|and|at|@|/|x)\\s+(.+)$", RegexOption.IGNORE_CASE).find(bare)?.let { m ->
            val left = m.groupValues[1]
            // A numbered left side is an address, unless it reads as an ordinal street.
            if (!Regex("^\\d+[A-Za-z]?\\s").containsMatchIn(left.trim() + " ") ||
                Regex("^\\d+(st|nd|rd|th)\\b", RegexOption.IGNORE_CASE).containsMatchIn(left.trim())) {
                val right = m.groupValues[2].substringBefore(",").trim()
                // A city is read only after the first comma on the right side.
                val city = m.groupValues[2].substringAfter(",", "").trim()
                val r = intersection(left, right, city.ifEmpty { null }, limit)
                if (r is GoResult.Found) return r
                // Fall through: it may have been "Name Place" that merely contains "at".
                val asPlace = placeOnly(bare, null, limit)
                if (asPlace.isNotEmpty()) return GoResult.Found(asPlace, if (asPlace.size > 1) "Pick a match." else "")
                return r
            }
        }

        val parts = bare.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val head = parts.firstOrNull()
            ?: return GoResult.NotFound("Type coordinates, an address, an intersection or a California place.")
        // The city is the first later comma part that still has text once state, ZIP and country
        // words are removed.
        val city = parts.drop(1).map { it.replace(Regex("\\b(CA|California|\\d{5}(-\\d{4})?|USA|United States)\\b", RegexOption.IGNORE_CASE), "").trim() }
            .firstOrNull { it.isNotEmpty() }

        // Layer 2: an addressy head ("1600 Pennsylvania Ave") goes to the address path.
        val m = Regex("^(\\d+\\s+1/2|\\d+[A-Za-z]?(?:[-/ ]\\d+[A-Za-z]?)?)\\s+(.+)$").find(head)
        // A head like "3rd St" is an ordinal street, not a house number.
        if (m != null && !Regex("^\\d+(st|nd|rd|th)\\b", RegexOption.IGNORE_CASE).containsMatchIn(head)) {
            return address(m.groupValues[1], m.groupValues[2], city, limit)
        }

        return nameSearch(head, city, limit)
    }

    // ---- tiered city matching ----

    /** 2=exact place, 1=one name contains the other, 0=no city clue or no candidates, -1=conflict. */
    private fun placeMatches(city: String?, vararg candidates: String): Int {
        if (city.isNullOrBlank()) return 0
        val want = PlaceNorm.norm(city).removeSuffix(" county").trim()
        val cand = candidates.map { PlaceNorm.norm(it).removeSuffix(" county").trim() }.filter { it.isNotEmpty() }
        // Example: "Los Angeles" against "Los Angeles County" scores 2 once " county" is removed.
        // "Monica" against "Santa Monica" scores 1.
        if (cand.any { it == want }) return 2
        if (cand.any { it.contains(want) || want.contains(it) }) return 1
        // The result is -1 only when some non-empty candidate exists and none matches.
        return if (cand.isNotEmpty()) -1 else 0
    }

    // ---- Layer 2 ----

    private class Addr(val number: String, val street: String, val city: String, val lat: Double, val lon: Double)

    private fun addrsOn(street: String): List<Addr> {
        val n = StreetNorm.norm(street)
        if (n.isEmpty()) return emptyList()
        pack?.let { p ->
            // Lookup is exact on the direction-stripped name; a typed direction then keeps
            // only the streets with that exact normalised name.
            val byName = runCatching { p.lookup(StreetNorm.stripDir(n)).addrs }.getOrDefault(emptyList())
            val dir = StreetNorm.dirOf(n)
            // With no typed direction, every direction variant from the lookup is kept.
            return byName.filter { dir == null || StreetNorm.norm(it.street) == n }
                .map { Addr(it.number, it.street, it.city, it.lat, it.lon) }
        }
        /**
         * The address index is consulted only when no pack is installed. With a pack, an empty
         * pack result is returned as is.
         */
        val hits = addr?.streetsFor(street) ?: return emptyList()
        return hits.flatMap { s -> s.points.map { Addr(it.number, s.name, it.city, it.lat, it.lon) } }
    }

    private fun address(number: String, street: String, city: String?, limit: Int): GoResult {
        val all = addrsOn(street)
        if (all.isEmpty()) {
            // The wording depends on whether the detail pack is installed.
            val coverage = if (pack == null)
                "Without the California detail pack, house numbers are only searchable in Los Angeles. " +
                        "Import the pack (Layers > California detail pack) for statewide addresses, " +
                        "or try the street alone, an intersection, or Look up in maps app."
            else
                "Many California streets have no mapped address points. " +
                        "Try the street alone, an intersection, or Look up in maps app."
            return GoResult.NotFound("No mapped addresses on \"$street\" in the offline data. $coverage")
        }
        val nm = number.replace(" ", "").lowercase()
        // Spaces and case are ignored, so "12 A" equals "12a". Addresses in a conflicting city are
        // dropped, and better city matches come first.
        val exact = all.filter { it.number.replace(" ", "").lowercase() == nm && addressRank(city, it) >= 0 }
            .sortedByDescending { addressRank(city, it) }
        if (exact.isNotEmpty()) {
            val out = exact.take(limit).map { a ->
                GoTarget(a.lat, a.lon, "${a.number} ${a.street}", Precision.ADDRESS,
                    listOfNotNull(a.city.ifEmpty { null }, "near ${locality(a.lat, a.lon)}")
                        .distinct().joinToString(" · "))
            }
            return GoResult.Found(out, if (exact.size > 1) "Several mapped places have this address. Pick the right one." else "")
        }
        // No exact number on this street: offer the nearest mapped numbers as labelled low-confidence.
        val n = Regex("\\d+").find(nm)?.value?.toLongOrNull()
        val nearby = if (n == null) emptyList() else all.mapNotNull { a ->
            val k = Regex("^\\d+").find(a.number)?.value?.toLongOrNull() ?: return@mapNotNull null
            Pair(a, abs(k - n))
        }.filter { addressRank(city, it.first) >= 0 && it.second <= 200 }
            .sortedBy { it.second }.take(4)
        if (nearby.isEmpty()) {
            val coverage = if (pack == null)
                "Without the California detail pack, house numbers are searchable only in Los Angeles; " +
                        "import it under Layers. " else ""
            return GoResult.NotFound("\"$number $street\" isn't in the offline address data, and no mapped " +
                "numbers are close to it. ${coverage}Try an intersection, the street name alone, " +
                "or Look up in maps app.")
        }
        val out = nearby.map { (a, _) ->
            GoTarget(a.lat, a.lon, "${a.number} ${a.street}", Precision.NEARBY_ADDRESS,
                listOfNotNull(a.city.ifEmpty { null }, "near ${locality(a.lat, a.lon)}")
                    .distinct().joinToString(" · "))
        }
        return GoResult.Found(
            out,
            "\"$number\" isn't mapped on this street in the offline data. " +
            "These are the closest mapped numbers, not your address; which side of the street " +
            "and how far isn't known. Use Look up in maps app for the exact spot.")
    }

    private fun addressRank(city: String?, a: Addr): Int {
        val m = placeMatches(city, a.city, locality(a.lat, a.lon))
        // An address with no city of its own never conflicts, even if its locality differs.
        return if (a.city.isEmpty()) maxOf(m, 0) else m
    }

    // ---- Layer 3 ----

    /** Direction-aware street-name matcher. An explicit direction ("W Sunset Blvd") pins the
     *  match to that exact direction family; without one ("north 3rd St", "sunset"), the street
     *  matches under ANY direction so stored "N 3rd St" is reachable by the plain typed name. */
    private fun nameMatch(typed: String): (String) -> Boolean {
        val w = StreetNorm.norm(typed)
        return if (StreetNorm.dirOf(w) != null)
            { s: String -> StreetNorm.norm(s) == w }
        else
            { s: String -> StreetNorm.stripDir(StreetNorm.norm(s)) == w }
    }

    /** Named basemap lines whose name matches, for intersections. Highway refs match whole
     *  ';'-separated name parts ("I 280; US 101"), so "US 1" doesn't match "US 101". Otherwise:
     *  direction aware exact match, never a substring ("port" must not match "Portola"). */
    private fun linesNamed(typed: String): List<MapLine> {
        if (StreetNorm.norm(typed).isEmpty()) return emptyList()
        // Refs are tried in the listed order (CA, US, I), and the first with any hit wins.
        highwayRefs(typed)?.forEach { ref ->
            val hit = namedBase.filter { l -> l.name.split(";").any { it.trim() == ref } }
            if (hit.isNotEmpty()) return hit
        }
        val match = nameMatch(typed)
        return namedBase.filter { match(it.name) }
    }

    /** Normalised highway refs for a route-shaped query ("I-280", "US Route 101", "State Route 1"),
     *  or null when it isn't one. A generic prefix (route, hwy, highway, ...) tries CA, US and I
     *  in that order. */
    private fun highwayRefs(typed: String): List<String>? {
        // Hyphens, dashes and periods become spaces. Example: "U.S. 101" becomes "u s 101", and
        // "I-280" becomes "i 280".
        val n = typed.trim().lowercase()
            .replace(Regex("[-\u2010\u2013.]"), " ").replace(Regex("\\s+"), " ")
        Regex("^(?:i|interstate|interstate highway)\\s*(\\d{1,3})$").find(n)
            ?.let { return listOf("I ${it.groupValues[1]}") }
        Regex("^(?:us|u s|us highway|us route)\\s*(\\d{1,3})$").find(n)
            ?.let { return listOf("US ${it.groupValues[1]}") }
        Regex("^(?:ca|sr|hwy|highway|route|state route|state highway|california|ca highway|ca route)" +
              "\\s*(\\d{1,3})$").find(n)
            ?.let { m -> return listOf("CA ${m.groupValues[1]}", "US ${m.groupValues[1]}", "I ${m.groupValues[1]}") }
        return null
    }

    // ---- street network ----

    /** True when the typed text reads as a street name rather than a place ("Via Laguna",
     *  "Lincoln Ave"), so local streets outrank a neighborhood that shares the word. The
     *  suffix list is a coarse heuristic. */
    private val streetWords = setOf("street", "avenue", "boulevard", "drive", "road", "place", "lane",
        "court", "highway", "parkway", "terrace", "circle", "way", "trail", "square")

    private fun streetLike(typed: String): Boolean {
        val w = StreetNorm.norm(typed).split(" ")
        // A single word never counts as street-like unless it is a highway ref.
        return (w.size > 1 && w.last() in streetWords) || highwayRefs(typed) != null
    }

    /** Statewide street rows for a typed name from the pack: direction-scoped like
     *  [nameMatch], city-filtered by the tiered matcher against place name or county. */
    private fun packStreets(typed: String, city: String?): List<DetailPack.StreetRow> {
        val p = pack ?: return emptyList()
        val w = StreetNorm.norm(typed)
        if (w.isEmpty()) return emptyList()
        val match = nameMatch(typed)
        return runCatching { p.lookup(StreetNorm.stripDir(w)).streets }.getOrDefault(emptyList())
            .filter { match(it.name) && placeMatches(city, it.place, it.county) >= 0 }
    }

    private class Seg(val name: String, val pts: DoubleArray, val box: WorldBox)

    /** Street geometry near [area]: named pack lines from the tiles that touch it. */
    private fun packSegs(rows: List<DetailPack.StreetRow>, typed: String, area: WorldBox): List<Seg> {
        val p = pack ?: return emptyList()
        val match = nameMatch(typed)
        val out = ArrayList<Seg>()
        for ((tx, ty) in p.tilesFor(area, 24)) {
            val bins = p.tile(tx, ty) ?: continue
            for (l in bins) {
                // Only lines carrying the asked name.
                if (l.name.isNotEmpty() && match(l.name)) out += Seg(l.name, l.pts, l.box)
            }
        }
        return out
    }

    private fun grow(b: WorldBox, m: Double): WorldBox =
        WorldBox(b.x0 - m, b.y0 - m, b.x1 + m, b.y1 + m)

    /** Layer 3 (b). Basemap lines cover highways and the big named streets; the pack (when
     *  installed) adds every other street, searched only where the two streets' boxes overlap. */
    private fun intersection(a: String, b: String, city: String?, limit: Int): GoResult {
        val pts = ArrayList<Pair<Double, Double>>()
        // Basemap lines first: exact named roads (highways, the big grid streets).
        val la = linesNamed(a); val lb = linesNamed(b)
        for (x in la) for (y in lb) {
            if (x.box.intersects(y.box)) crossings(x.pts, y.pts, pts)
        }
        var nameA: String? = la.firstOrNull()?.name
        var nameB: String? = lb.firstOrNull()?.name
        // Pack streets: only pairs whose grown boxes overlap are searched, at most 12 windows.
        val ra = packStreets(a, city); val rb = packStreets(b, city)
        if (ra.isNotEmpty() && rb.isNotEmpty()) {
            var windows = 0
            for (x in ra) {
                for (y in rb) {
                    // This break leaves only the inner loop, but every later inner loop breaks at
                    // once too, so the cap still holds. Only pairs whose grown boxes overlap count
                    // toward the 12.
                    if (windows >= 12) break
                    // Both boxes grow by the same world-unit margin, so streets that meet only at
                    // their ends still overlap.
                    val gx = grow(x.box, 6.238303181534622e-06); val gy = grow(y.box, 6.238303181534622e-06)
                    if (!gx.intersects(gy)) continue
                    windows++
                    // Search only the tiles under the overlap of the grown boxes.
                    val win = WorldBox(max(gx.x0, gy.x0), max(gx.y0, gy.y0),
                        min(gx.x1, gy.x1), min(gx.y1, gy.y1))
                    val sa = packSegs(listOf(x), a, win); val sb = packSegs(listOf(y), b, win)
                    for (s in sa) for (t in sb) {
                        if (s.box.intersects(t.box)) crossings(s.pts, t.pts, pts)
                    }
                    // The names come from the first overlapping pair, even when that pair has no
                    // crossing. They are filled only where the basemap matched no line.
                    if (nameA == null) nameA = sa.firstOrNull()?.name ?: x.name
                    if (nameB == null) nameB = sb.firstOrNull()?.name ?: y.name
                }
            }
        }
        if (nameA == null) nameA = ra.firstOrNull()?.name
        if (nameB == null) nameB = rb.firstOrNull()?.name
        // This message covers streets that weren't found at all. Streets found but not crossing
        // reach the message at 320 instead.
        if (nameA == null || nameB == null) {
            val missing = listOfNotNull(
                if (nameA == null) "\"${a.trim()}\"" else null,
                if (nameB == null) "\"${b.trim()}\"" else null).joinToString(" or ")
            val coverage = if (pack == null)
                "Without the California detail pack, intersections work only for major roads on the offline map. " +
                "Couldn't find $missing. Import the pack (Layers > California detail pack) for every street."
            else
                "Couldn't find $missing in the offline California street data."
            return GoResult.NotFound(coverage)
        }
        // Dedupe crossings that are really the same junction sampled from both sides.
        val uniq = ArrayList<Pair<Double, Double>>()
        // Keeps the first of any points closer than this radius, which is ten times JUNCTION. The
        // scan is quadratic in the number of crossings.
        for (p in pts) if (uniq.none { hypot(it.first - p.first, it.second - p.second) < 4.6787273861509665e-06 }) uniq.add(p)
        // A point is dropped only on a city conflict (-1). Without a gazetteer every point is
        // kept. If the filter empties the list, all unique points come back, so inCity is empty
        // only when nothing crossed.
        val inCity = uniq.filter { pt ->
            placeMatches(city, locality(Mercator.lat(pt.second), Mercator.lon(pt.first))) >= 0 || gaz == null
        }.let { if (it.isEmpty()) uniq else it }
        if (inCity.isEmpty()) return GoResult.NotFound(
            "\"${a.trim()}\" and \"${b.trim()}\" don't cross in the offline map data" +
            (if (pack == null) " (only major roads without the California detail pack)." else "."))
        val out = inCity.take(limit).map { pt ->
            val lat = Mercator.lat(pt.second); val lon = Mercator.lon(pt.first)
            GoTarget(lat, lon, "$nameA & $nameB", Precision.INTERSECTION, "near ${locality(lat, lon)}")
        }
        return GoResult.Found(out, if (out.size > 1) "These roads cross in more than one place. Pick one." else "")
    }

    /** Vertex distance that still counts as the same junction. */
    private val JUNCTION = 4.678727386150967e-07

    /** Every crossing of two polylines. Where two non-parallel segments miss each other, a
     *  vertex of the first within [JUNCTION] of a vertex of the second still counts. */
    private fun crossings(p: DoubleArray, q: DoubleArray, out: MutableList<Pair<Double, Double>>) {
        // Polylines are flat x,y pairs, so a line of n points has n-1 segments. A line with fewer
        // than two points gives an empty range and no crossings.
        for (i in 0 until p.size / 2 - 1) {
            val ax = p[i * 2]; val ay = p[i * 2 + 1]; val bx = p[i * 2 + 2]; val by = p[i * 2 + 3]
            for (j in 0 until q.size / 2 - 1) {
                val cx = q[j * 2]; val cy = q[j * 2 + 1]; val dx = q[j * 2 + 2]; val dy = q[j * 2 + 3]
                val r1x = bx - ax; val r1y = by - ay; val r2x = dx - cx; val r2y = dy - cy
                val den = r1x * r2y - r1y * r2x
                if (den != 0.0) {
                    val t = ((cx - ax) * r2y - (cy - ay) * r2x) / den
                    val u = ((cx - ax) * r1y - (cy - ay) * r1x) / den
                    // Both ranges are inclusive, so a crossing exactly at a shared vertex is added
                    // once for each adjacent segment pair. The dedupe in intersection collapses
                    // these repeats.
                    if (t in 0.0..1.0 && u in 0.0..1.0) out.add(ax + t * r1x to ay + t * r1y)
                    else for ((px, py) in listOf(ax to ay, bx to by))
                        if (hypot(px - cx, py - cy) < JUNCTION || hypot(px - dx, py - dy) < JUNCTION)
                            out.add(px to py)
                }
            }
        }
    }

    /** Place gazetteer when present, otherwise the basemap's place labels. */
    private fun placeOnly(q: String, city: String?, limit: Int, exactOnly: Boolean = false): List<GoTarget> {
        gaz?.let { g ->
            var hits = g.search(q, city, limit * 2)
            // A trailing "district"/"neighborhood"/"area" is retried without it; that search
            // wins only when its best hit scores better.
            (Regex("^(.+?)\\s+(district|neighborhood|neighbourhood|area)$", RegexOption.IGNORE_CASE)
                .find(q.trim())?.let { m ->
                    val narrowed = g.search(m.groupValues[1], city, limit * 2)
                    // The narrowed search replaces the original only when it has hits and its
                    // first score is strictly lower.
                    if (narrowed.isNotEmpty() &&
                        (hits.isEmpty() || narrowed.first().score < hits.first().score)) hits = narrowed
                })
            // exactOnly keeps hits whose score within the tier (score % 20) is at most 1.
            if (exactOnly) hits = hits.filter { it.score % 20 <= 1 }
            // Keep hits close to the best one: below the next half-tier when the best is a
            // close match, else at most one point worse.
            val best = hits.firstOrNull()?.score ?: return emptyList()
            // The code treats the first hit as best and lower scores as better. Example: best 23
            // (23 % 20 = 3 < 10) keeps scores below 30, while best 35 (remainder 15) keeps scores
            // up to 36.
            return hits.filter { h -> if (best % 20 < 10) h.score < (best / 20) * 20 + 10
                                      else h.score <= best + 1 }.take(limit).map { h ->
                GoTarget(h.e.lat, h.e.lon, h.e.name,
                    Precision.PLACE, listOf(h.e.what,
                        h.e.county.takeIf { it.isNotEmpty() && h.e.kind != 5 }).filterNotNull().joinToString(" · ") +
                    if (h.score % 20 >= 10) " · closest spelling" else "",
                    gazZoom(h.e.kind))
            }
        }
        val qq = StreetNorm.norm(q)
        return base.places
            .map { it to StreetNorm.norm(it.name) }
            .mapNotNull { (p, n) -> when {
                // Rank 0 is exact, 1 is prefix and 2 is substring. Ties go to the lower place
                // kind.
                n == qq -> 0; n.startsWith(qq) -> 1; n.contains(qq) -> 2; else -> null
            }?.let { rank -> p to rank } }
            .sortedWith(compareBy<Pair<MapPlace, Int>>({ it.second }, { it.first.kind }))
            .take(limit)
            .map { (p, _) -> GoTarget(p.lat, p.lon, p.name, Precision.PLACE, placeKind(p.kind)) }
    }

    /** Layer 3 (a): one box for place names and street names. */
    private fun nameSearch(head: String, city: String?, limit: Int): GoResult {
        // The two-character minimum applies to the normalised text.
        if (StreetNorm.norm(head).length < 2) return GoResult.NotFound("Type at least 2 letters.")
        val out = ArrayList<GoTarget>()

        // A street-shaped query lists streets before places and keeps only near-exact place
        // matches; other queries list places first.
        val look = streetLike(head)
        // Street-shaped queries keep only near-exact places. These are added after the streets, at
        // 433.
        val places = placeOnly(head, city, limit, exactOnly = look)
        if (!look) out.addAll(places)

        // Pack streets of that name, best city match first.
        val rows = packStreets(head, city)
        out.addAll(rows.sortedByDescending { placeMatches(city, it.place, it.county) }.take(limit).map { s ->
            GoTarget(s.lat, s.lon, s.name, Precision.STREET,
                listOf(s.place, s.county).filter { it.isNotEmpty() }.distinct().joinToString(" · "))
        })
        // Basemap lines are searched only when the pack returned no streets.
        if (rows.isEmpty()) {
            // Streets: the basemap's named lines (highways, major roads) that are plotted on screen.
            val matches = linesNamed(head).filter { city == null || placeMatches(city, locality(Mercator.lat(it.pts[1]), Mercator.lon(it.pts[0]))) >= 0 }
            // Group by name and nearby town so a road shows once per town, not once per segment.
            matches.groupBy { it.name + "|" + town(Mercator.lat(it.pts[(it.pts.size / 2 / 2) * 2 + 1]), Mercator.lon(it.pts[(it.pts.size / 2 / 2) * 2])) }
                .entries.sortedByDescending { g -> g.value.sumOf { it.pts.size } }.take(limit).forEach { (key, segs) ->
                    val s = segs.maxBy { l -> l.pts.size }
                    // This is the index of the middle vertex's x. Example: 10 doubles are 5
                    // points, 5 / 2 = 2, so x is pts[4] and y is pts[5].
                    val mid = (s.pts.size / 2 / 2) * 2
                    val lat = Mercator.lat(s.pts[mid + 1]); val lon = Mercator.lon(s.pts[mid])
                    out.add(GoTarget(lat, lon, key.substringBefore("|"), Precision.STREET,
                        "major road · shown near ${key.substringAfter("|")}"))
                }

            // Layer 2 (optional): even with no line to zoom to, find an address on this street and mark the block.
            if (matches.isEmpty() && pack == null) {
                addr?.streetsFor(head)?.forEach { s ->
                    val here = s.points.filter { placeMatches(city, it.city, locality(it.lat, it.lon)) >= 0 }
                    if (here.isEmpty()) return@forEach
                    val mid = here[here.size / 2]
                    out.add(GoTarget(mid.lat, mid.lon, s.name, Precision.STREET,
                        "street with ${here.size} mapped address(es) · shown near ${locality(mid.lat, mid.lon)}"))
                }
            }
        }

        if (look) out.addAll(places)
        if (out.isEmpty()) {
            val coverage = if (pack == null)
                " Without the California detail pack only cities, towns, neighborhoods, landmarks and major roads " +
                "are searchable; import the pack (Layers > California detail pack) for every street and house number."
            else ""
            return GoResult.NotFound("\"$head\" isn't a place or street in the offline California data " +
                "(EzRadar covers California only).$coverage Check spelling, or use Look up in maps app.")
        }
        // The hint counts every result, including those beyond the limit.
        return GoResult.Found(out.take(limit), if (out.size > 1) "Pick a match." else "")
    }

    private fun placeKind(k: Int) = when (k) {
        MapKind.PLACE_CITY -> "city"; MapKind.PLACE_TOWN -> "town"; MapKind.PLACE_SUBURB -> "district"; MapKind.PLACE_VILLAGE -> "village"; MapKind.PLACE_HAMLET -> "hamlet/locality"; else -> "neighborhood"
    }

    private fun gazZoom(k: Int) = when (k) {
        1 -> 12.0; 2, 3 -> 13.0; 4 -> 14.0; 5 -> 9.0; 7 -> 13.5; 8 -> 11.0; else -> 15.5
    }
}
