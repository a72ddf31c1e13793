/*
 * Builds the in-memory camera dataset from one JSON document and an optional tab-separated ALPR
 * table, turning each source record into a CameraPoint with a title, subtitle, labelled detail
 * rows and links. parse drives everything. It checks the format number, then appends points source
 * by source. Community entries go through osmPoint, either directly or via parseAlprTsv, and city
 * speed and red-light entries go through speedCity and redLight, which share precisionRows. Layer
 * metadata is read last into a map keyed by layer id. The code-to-text maps in the companion turn
 * short codes from the data into readable row text, falling back to the raw code when a code is
 * unknown.
 */
package com.dalrono.signal.map

import com.dalrono.signal.online.LiveCamInfo
import com.dalrono.signal.online.Urls
import org.json.JSONObject
import java.io.BufferedReader
import java.io.Reader

/** The bundled camera dataset. */
class CameraData(val points: List<CameraPoint>, val layers: Map<String, LayerInfo>) {
    companion object {
        /**
         * Status text that marks a ladot entry as live; any other status, including BUILD's text,
         * puts the point in the under-construction group.
         */
        const val LIVE = "Warning Live"
        const val BUILD = "Under Construction"

        /**
         * Maps two-letter state codes to full names for the Where row; linkedMapOf keeps the
         * listed order when iterated, and codes not present are shown unchanged.
         */
        val STATE_NAMES: Map<String, String> = linkedMapOf(
            "AL" to "Alabama", "AK" to "Alaska", "AZ" to "Arizona", "AR" to "Arkansas",
            "CA" to "California", "CO" to "Colorado", "CT" to "Connecticut", "DE" to "Delaware",
            "DC" to "District of Columbia", "FL" to "Florida", "GA" to "Georgia", "HI" to "Hawaii",
            "ID" to "Idaho", "IL" to "Illinois", "IN" to "Indiana", "IA" to "Iowa",
            "KS" to "Kansas", "KY" to "Kentucky", "LA" to "Louisiana", "ME" to "Maine",
            "MD" to "Maryland", "MA" to "Massachusetts", "MI" to "Michigan", "MN" to "Minnesota",
            "MS" to "Mississippi", "MO" to "Missouri", "MT" to "Montana", "NE" to "Nebraska",
            "NV" to "Nevada", "NH" to "New Hampshire", "NJ" to "New Jersey", "NM" to "New Mexico",
            "NY" to "New York", "NC" to "North Carolina", "ND" to "North Dakota", "OH" to "Ohio",
            "OK" to "Oklahoma", "OR" to "Oregon", "PA" to "Pennsylvania", "RI" to "Rhode Island",
            "SC" to "South Carolina", "SD" to "South Dakota", "TN" to "Tennessee", "TX" to "Texas",
            "UT" to "Utah", "VT" to "Vermont", "VA" to "Virginia", "WA" to "Washington",
            "WV" to "West Virginia", "WI" to "Wisconsin", "WY" to "Wyoming", "PR" to "Puerto Rico",
        )

        /**
         * Readable text for the codes in a ladot entry's flags array; parse shows any code missing
         * from this map as the raw code.
         */
        val FLAG_TEXT: Map<String, String> = mapOf(
            "layer_id_conflicts_with_pdf" to
                "layer ID conflicts with the official PDF (layer says 12-6; PDF lists this location as 4-6)",
            "duplicate_layer_id" to "the layer uses this ID twice",
            "status_disagrees_with_pdf" to
                "status differs from the October PDF (the Nov 6 layer is newer)",
            "council_district_id_vs_point_mismatch" to
                "ID's district prefix differs from the district the point falls in",
            "cross_street_label_differs_from_pdf" to "cross-street wording differs from the PDF",
        )

        /**
         * Readable text for operator-class codes; osmPoint falls back to the raw code, then to a
         * dash when no code was given at all.
         */
        val OPC_TEXT: Map<String, String> = mapOf(
            "operator_untagged" to "No operator tagged",
            "private_retail" to "Private retail (as tagged)",
            "law_enforcement_as_tagged" to "Law enforcement (as tagged, unverified)",
            "transit_agency_as_tagged" to "Transit agency (as tagged)",
            "private_or_hoa_as_tagged" to "Private / HOA (as tagged)",
            "other_as_tagged" to "Other (as tagged)",
        )

        /**
         * Returns null for an absent key, a JSON null or an empty string, so callers can treat all
         * three alike with ?: and ?.let; for example {"x1": ""} gives null for x1.
         */
        private fun JSONObject.optStringOrNull(k: String): String? =
            if (isNull(k) || !has(k)) null else optString(k).ifEmpty { null }

        /**
         * Throws on malformed JSON, on a format outside 1..2, or when the required ladot, caltrans
         * or layers entries are missing; osm, speed and redlight are optional. Points are appended
         * in a fixed order: ladot, osm, the ALPR table, caltrans, speed, then redlight, so list
         * order follows source order.
         */
        fun parse(text: String, alpr: Reader? = null): CameraData {
            val root = JSONObject(text)
            // require throws IllegalArgumentException for any other format value before any point
            // is built.
            require(root.getInt("format") in 1..2)
            val points = ArrayList<CameraPoint>()

            val ladot = root.getJSONArray("ladot")
            for (i in 0 until ladot.length()) {
                val p = ladot.getJSONObject(i)
                val status = p.getString("st")
                val flagArr = p.optJSONArray("flags")
                // A missing flags array gives an empty list, which later suppresses the Data
                // quality row.
                val flags = if (flagArr != null)
                    List(flagArr.length()) { flagArr.getString(it) } else emptyList()
                val idCorr = p.optStringOrNull("idCorr")
                // When a corrected ID exists, the published one is kept and annotated: idPub "A-1"
                // with idCorr "B-2" becomes "A-1 as published (official PDF: B-2)", while the
                // title uses the corrected ID instead of id.
                val idPub = p.getString("idPub") +
                    (if (idCorr != null) " as published (official PDF: $idCorr)" else "")
                // The group depends only on an exact match with LIVE. The subtitle joins street
                // and cross streets: "Main", "1st", "2nd" gives "Main between 1st – 2nd", with no
                // street it is "1st – 2nd", and with nothing it is empty. mph and cd default to -1
                // and only positive values produce rows, so 0 counts as absent.
                points += CameraPoint(
                    key = p.getString("k"),
                    layer = CamLayer.LADOT,
                    group = if (status == LIVE) CamGroup.LADOT_LIVE else CamGroup.LADOT_BUILD,
                    lon = p.getDouble("lon"),
                    lat = p.getDouble("lat"),
                    title = "LADOT speed safety system ${idCorr ?: p.getString("id")}",
                    subtitle = listOfNotNull(
                        p.optStringOrNull("street"),
                        listOfNotNull(p.optStringOrNull("x1"), p.optStringOrNull("x2"))
                            .joinToString(" – ").ifEmpty { null },
                    ).joinToString(" between "),
                    status = status,
                    flockTagged = false,
                    operatorClass = null,
                    details = listOfNotNull(
                        "What" to "City speed-enforcement camera system (AB 645 pilot, civil " +
                            "citations). Not Flock/ALPR, not general CCTV.",
                        "System ID" to idPub,
                        "Status" to "$status (official layer, as of ${p.getString("asOf")})",
                        p.optStringOrNull("pdfSt")?.let {
                            "Oct PDF status" to "$it (${p.optStringOrNull("pdfDate") ?: "2026-10"})"
                        },
                        p.optStringOrNull("street")?.let { "Street" to it },
                        listOfNotNull(p.optStringOrNull("x1"), p.optStringOrNull("x2"))
                            .joinToString(" / ").ifEmpty { null }?.let { "Between" to it },
                        p.optInt("mph", -1).takeIf { it > 0 }?.let {
                            "Posted limit (PDF)" to "$it mph"
                        },
                        p.optInt("cd", -1).takeIf { it > 0 }?.let {
                            "Council district" to "CD $it (by location)"
                        },
                        "Location precision" to "One official point per system, not a surveyed " +
                            "pole. Most systems reportedly use two cameras (one per direction).",
                        flags.takeIf { it.isNotEmpty() }?.let { fl ->
                            "Data quality" to fl.joinToString(", ") { f ->
                                FLAG_TEXT[f] ?: f
                            }
                        },
                    ),
                    links = listOfNotNull(
                        p.optStringOrNull("prog")?.let { "LADOT program page" to it },
                        p.optStringOrNull("url")?.let { "Official ArcGIS layer" to it },
                    ),
                    flags = flags,
                )
            }

            // Community entries default to state CA and to empty county and city, and are built by
            // the same osmPoint used for TSV rows.
            root.optJSONArray("osm")?.let { osm ->
                for (i in 0 until osm.length()) {
                    val p = osm.getJSONObject(i)
                    val key = p.getString("k")
                    // The node id is the text after the last slash of the key; a non-numeric tail
                    // becomes 0, which only shows up in the default link when no url is given.
                    val nodeId = key.substringAfterLast('/').toLongOrNull() ?: 0L
                    points += osmPoint(
                        id = nodeId, lon = p.getDouble("lon"), lat = p.getDouble("lat"),
                        state = p.optStringOrNull("state") ?: "CA",
                        county = p.optStringOrNull("county") ?: "",
                        city = p.optStringOrNull("cityAt") ?: "",
                        flock = p.optBoolean("flock"),
                        opc = p.optStringOrNull("opc"), mfr = p.optStringOrNull("mfr"),
                        brand = p.optStringOrNull("brand"), op = p.optStringOrNull("op"),
                        zone = p.optStringOrNull("zone"), mount = p.optStringOrNull("mount"),
                        dir = p.optStringOrNull("dir"), name = p.optStringOrNull("name"),
                        note = p.optStringOrNull("note"), url = p.optStringOrNull("url"),
                    )
                }
            }

            // TSV rows are appended right after the JSON community entries and before the highway
            // cameras; with no reader this source is skipped.
            if (alpr != null) points += parseAlprTsv(alpr)

            // Highway camera entries are required; getJSONArray throws when the array is absent.
            val caltrans = root.getJSONArray("caltrans")
            for (i in 0 until caltrans.length()) {
                val p = caltrans.getJSONObject(i)
                // The district text falls back to "7" only when dist is absent, while LiveCamInfo
                // also uses 7 when dist is not a number. inService is false only for the exact
                // string "false", so a missing value counts as in service. updateMin stays null
                // unless freq is positive.
                points += CameraPoint(
                    key = p.getString("k"), layer = CamLayer.CALTRANS, group = CamGroup.CALTRANS,
                    lon = p.getDouble("lon"), lat = p.getDouble("lat"),
                    title = "Caltrans highway CCTV",
                    subtitle = p.optStringOrNull("name") ?: "",
                    status = null,
                    flockTagged = false,
                    operatorClass = null,
                    details = listOfNotNull(
                        "What" to "State highway traffic-management camera (Caltrans District " +
                            "${p.optStringOrNull("dist") ?: "7"}). Not a city camera, not ALPR, " +
                            "not a speed camera.",
                        p.optStringOrNull("name")?.let { "Location (as published)" to it },
                        p.optStringOrNull("place")?.let { "Nearby place" to it },
                        p.optStringOrNull("route")?.let { "Route" to it },
                        p.optStringOrNull("inSvc")?.let { "In service (as published)" to it },
                        p.optStringOrNull("date")?.let { "Record date" to it },
                    ),
                    links = listOf(
                        "Caltrans District ${p.optStringOrNull("dist") ?: "7"} CCTV data" to
                            (p.optStringOrNull("url")
                                ?: "https://cwwp2.dot.ca.gov/data/d7/cctv/cctvStatusD07.json"),
                        "CA Open Data" to "https://publish.data.ca.gov/dataset/closed-circuit-television",
                    ),
                    live = LiveCamInfo(
                        district = p.optStringOrNull("dist")?.toIntOrNull() ?: 7,
                        name = p.optStringOrNull("name") ?: "",
                        place = p.optStringOrNull("place") ?: "",
                        route = p.optStringOrNull("route") ?: "",
                        direction = p.optStringOrNull("dir") ?: "",
                        imageUrl = Urls.clean(p.optStringOrNull("img")),
                        videoUrl = Urls.clean(p.optStringOrNull("vid")),
                        updateMin = p.optInt("freq", -1).takeIf { it > 0 },
                        inService = p.optStringOrNull("inSvc") != "false",
                    ),
                )
            }

            // Each element of the optional speed and redlight arrays becomes exactly one point via
            // its builder.
            root.optJSONArray("speed")?.let { speed ->
                for (i in 0 until speed.length()) points += speedCity(speed.getJSONObject(i))
            }
            root.optJSONArray("redlight")?.let { red ->
                for (i in 0 until red.length()) points += redLight(red.getJSONObject(i))
            }

            // Each layer object must hold title, count, asOf, license and source, or
            // getString/getInt throws; freshness and missingness become empty strings when absent.
            val layersJson = root.getJSONObject("layers")
            val layers = buildMap {
                for (id in layersJson.keys()) {
                    val l = layersJson.getJSONObject(id)
                    put(
                        id, LayerInfo(
                            id = id, title = l.getString("title"), count = l.getInt("count"),
                            asOf = l.getString("asOf"),
                            freshness = l.optString("freshness"),
                            license = l.getString("license"), source = l.getString("source"),
                            missingness = l.optString("missingness"),
                            extra = buildMap {
                                // Keys outside this set are copied into extra in their toString
                                // form, so numbers or nested objects arrive as JSON text; for
                                // example "version": 3 becomes "3".
                                val standard = setOf(
                                    "title", "count", "asOf", "freshness",
                                    "license", "source", "missingness",
                                )
                                l.keys().asSequence().filter { it !in standard }.forEach {
                                    put(it, l.get(it).toString())
                                }
                            },
                        )
                    )
                }
            }
            return CameraData(points, layers)
        }

        /** Parses the community ALPR table (TSV); repeated cell values are interned. */
        fun parseAlprTsv(r: Reader): List<CameraPoint> {
            // Pre-sizing avoids repeated growth for a large table; it is only an initial capacity,
            // not a limit on rows.
            val out = ArrayList<CameraPoint>(160_000)
            val pool = HashMap<String, String>()
            // pool maps each value seen to its first instance, so identical cells across rows
            // share one String; empty cells become null instead of entering the pool.
            fun cell(v: String): String? = if (v.isEmpty()) null else pool.getOrPut(v) { v }
            // An existing BufferedReader is used as is, and anything else is wrapped with a 64 KiB
            // buffer. The reader is not closed here.
            val br = r as? BufferedReader ?: BufferedReader(r, 65536)
            // One column buffer serves every row; each row overwrites all 16 slots before they are
            // read.
            val cols = arrayOfNulls<String>(16)
            // Input with no header line yields an empty list; a header that does not start with
            // the id, lon, lat and state columns throws.
            val header = br.readLine() ?: return out
            require(header.startsWith("id\tlon\tlat\tstate")) { "unexpected ALPR table header" }
            while (true) {
                val line = br.readLine() ?: break
                // Blank lines are skipped rather than parsed as a row of empty cells.
                if (line.isEmpty()) continue
                var from = 0
                var col = 0
                // Splits on tabs into at most 16 cells. The 16th cell ends at the next tab if
                // there is one, so anything after that tab is ignored.
                while (col < 16) {
                    val t = line.indexOf('\t', from)
                    if (t < 0) {
                        cols[col++] = line.substring(from)
                        break
                    }
                    cols[col++] = line.substring(from, t)
                    from = t + 1
                }
                // Short rows are padded with empty cells: "5\t-118.2\t34.0\tCA" leaves columns 4
                // to 15 empty, so county and city become "" and every optional tag becomes null.
                while (col < 16) cols[col++] = ""
                out += osmPoint(
                    id = cols[0]!!.toLong(), lon = cols[1]!!.toDouble(), lat = cols[2]!!.toDouble(),
                    state = cell(cols[3]!!) ?: "", county = cell(cols[4]!!) ?: "", city = cell(cols[5]!!) ?: "",
                    flock = cols[6] == "1",
                    opc = cell(cols[7]!!), mfr = cell(cols[8]!!), brand = cell(cols[9]!!), op = cell(cols[10]!!),
                    zone = cell(cols[11]!!), mount = cell(cols[12]!!), dir = cell(cols[13]!!),
                    name = cell(cols[14]!!), note = cell(cols[15]!!),
                )
            }
            return out
        }

        /**
         * Both parse and parseAlprTsv funnel through this builder, so every community point gets
         * the same key form, group rule and rows whichever source it came from. The group depends
         * only on flock, and the title and subtitle mention the manufacturer and operator only
         * when tagged.
         */
        internal fun osmPoint(
            id: Long, lon: Double, lat: Double, state: String, county: String, city: String,
            flock: Boolean, opc: String?, mfr: String?, brand: String?, op: String?,
            zone: String?, mount: String?, dir: String?, name: String?, note: String?,
            url: String? = null,
        ): CameraPoint {
            // A given url replaces the node page link, but the key is still built from id.
            val link = url ?: "https://www.openstreetmap.org/node/$id"
            // Detail and link rows are handed to LazyRows as lambdas rather than built lists. The
            // Where row drops empty parts and repeats and expands the state code: city "", county
            // "Kern" and state "CA" give "Kern, California", and all-empty parts omit the row. A
            // facing value gets a degree sign appended.
            return CameraPoint(
                key = "osm:node/$id", layer = CamLayer.OSM_ALPR,
                group = if (flock) CamGroup.OSM_FLOCK else CamGroup.OSM_OTHER,
                lon = lon, lat = lat,
                title = if (mfr != null) "Community-reported ALPR (tagged: $mfr)"
                else "Community-reported ALPR",
                subtitle = if (op != null) "operator as tagged: $op" else "operator not tagged",
                status = null, flockTagged = flock, operatorClass = opc,
                city = city, county = county,
                state = state,
                details = LazyRows { listOfNotNull(
                    "What" to "A licence-plate-reader location someone mapped in OpenStreetMap " +
                        "(much of it via DeFlock). Presence, operator and operation unverified.",
                    "Manufacturer (as tagged)" to (mfr ?: "not tagged"),
                    brand?.let { "Brand (as tagged)" to it },
                    "Operator (as tagged)" to (op ?: "not tagged"),
                    "Operator class" to (OPC_TEXT[opc] ?: opc ?: "—"),
                    zone?.let { "Surveillance zone (tag)" to it },
                    mount?.let { "Mount (tag)" to it },
                    dir?.let { "Facing (OSM tag, as mapped)" to "$it°" },
                    name?.let { "Name (tag)" to it },
                    note?.let { "Note (tag)" to it },
                    listOf(city, county, STATE_NAMES[state] ?: state)
                        .filter { p -> p.isNotEmpty() }.distinct().joinToString(", ")
                        .ifEmpty { null }?.let { "Where" to it },
                    "Not" to "Not official, not confirmed Flock, not confirmed to be police, " +
                        "not known to be operating. Not detected by this phone. Not every ALPR: " +
                        "no public list of Flock cameras exists; this is only what volunteers " +
                        "have mapped.",
                    "Location precision" to "OSM node as mapped by a contributor.",
                ) },
                links = LazyRows { listOf("OpenStreetMap node" to link) },
            )
        }

        /** Pin-precision rows for speed/red-light entries. */
        private fun JSONObject.precisionRows(pad: Int): List<Pair<String, String>> {
            // Only an exact "official" prec yields the single official row; any other value,
            // including none, is treated as a derived pin.
            if (optStringOrNull("prec") == "official") return listOf(
                "Location precision" to "Coordinates as published by the city (one point per " +
                    "site; cameras may sit along the block, one per direction).",
            )
            // how names the placement method and falls back to "derived"; pad is shown as the
            // alert tolerance, so pad 50 gives "±50 m". The extra row appears only when ambiguous
            // is true.
            val how = optStringOrNull("how")
            return listOfNotNull(
                "Location precision" to "NOT published as coordinates. EzRadar placed this pin " +
                    "from the city's street description using OpenStreetMap street geometry " +
                    "(${how ?: "derived"}). The camera(s) can be anywhere on that stretch; " +
                    "alerts allow ±$pad m.",
                if (optBoolean("ambiguous")) "Data quality" to
                    "Only one end of the published segment could be matched in OSM; position is " +
                    "rougher." else null,
            )
        }

        /** Official city speed cameras. */
        private fun speedCity(p: JSONObject): CameraPoint {
            // Live only for the exact status "LIVE". These points share the live and
            // under-construction groups with ladot entries, so count on those groups includes
            // both.
            val live = p.getString("st") == "LIVE"
            val city = p.getString("city")
            val id = p.optStringOrNull("id")
            // Pad defaults to 50 m here against 40 m for red-light entries, and the same value
            // feeds padM and the precision text.
            val pad = p.optInt("pad", 50)
            // Without an id the title would end in a space, which trim removes. derived is true
            // unless prec is exactly "official", matching precisionRows. Detail rows run base
            // rows, then precision rows, then the licence row last.
            return CameraPoint(
                key = p.getString("k"), layer = CamLayer.SPEED_CITY,
                group = if (live) CamGroup.LADOT_LIVE else CamGroup.LADOT_BUILD,
                lon = p.getDouble("lon"), lat = p.getDouble("lat"),
                title = "$city speed camera ${id ?: ""}".trim(),
                subtitle = p.optStringOrNull("desc") ?: p.optStringOrNull("street") ?: "",
                status = p.optStringOrNull("stText"),
                flockTagged = false,
                operatorClass = null,
                city = city, county = p.optStringOrNull("county") ?: "",
                derived = p.optStringOrNull("prec") != "official",
                padM = pad,
                details = listOfNotNull(
                    "What" to "Official automated speed camera (civil citations). Not " +
                        "Flock/ALPR, not general CCTV.",
                    "City" to city,
                    "Status" to "${p.optStringOrNull("stText") ?: p.getString("st")} " +
                        "(${p.optStringOrNull("asOf") ?: ""})",
                    p.optStringOrNull("desc")?.let { "Published location" to it },
                    p.optInt("mph", -1).takeIf { it > 0 }?.let {
                        "Posted limit (city list)" to "$it mph"
                    },
                    p.optStringOrNull("note")?.let { "Note" to it },
                ) + p.precisionRows(pad) + listOfNotNull(
                    p.optStringOrNull("lic")?.let { "Licence / terms" to it },
                ),
                links = listOfNotNull(
                    p.optStringOrNull("src")?.let { "City program page" to it },
                    p.optStringOrNull("doc")?.let { "Official data / document" to it },
                ),
            )
        }

        /** Official city red-light cameras. */
        private fun redLight(p: JSONObject): CameraPoint {
            val city = p.getString("city")
            // Default tolerance is 40 m when the entry has no pad.
            val pad = p.optInt("pad", 40)
            // status is always null here. The Intersection and As of rows are always present and
            // show an empty value when desc or asOf is missing.
            return CameraPoint(
                key = p.getString("k"), layer = CamLayer.RED_LIGHT, group = CamGroup.RED_LIGHT,
                lon = p.getDouble("lon"), lat = p.getDouble("lat"),
                title = "$city red-light camera",
                subtitle = p.optStringOrNull("desc") ?: "",
                status = null,
                flockTagged = false,
                operatorClass = null,
                city = city, county = p.optStringOrNull("county") ?: "",
                derived = p.optStringOrNull("prec") != "official",
                padM = pad,
                details = listOfNotNull(
                    "What" to "Red-light camera intersection from the city's own published " +
                        "list. Enforces red-light running only; not a speed camera, not ALPR.",
                    "City" to city,
                    "Intersection (as published)" to (p.optStringOrNull("desc") ?: ""),
                    p.optStringOrNull("approaches")?.let { "Approaches enforced" to it },
                    "As of" to (p.optStringOrNull("asOf") ?: ""),
                ) + p.precisionRows(pad) + listOfNotNull(
                    p.optStringOrNull("lic")?.let { "Licence / terms" to it },
                ),
                links = listOfNotNull(
                    p.optStringOrNull("src")?.let { "City page" to it },
                    p.optStringOrNull("doc")?.let { "Official data / document" to it },
                ),
            )
        }
    }

    /**
     * Scans every point on each call, so the cost grows with the whole dataset, ALPR rows
     * included.
     */
    fun count(g: CamGroup) = points.count { it.group == g }
}
