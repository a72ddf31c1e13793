/*
 * Builds LiveCamInfo records from a JSON text whose top-level "data" array holds camera entries,
 * each with a "cctv" object carrying "location" and optional "imageData"/"static" parts. Entries
 * lacking those objects or a numeric district are skipped rather than failing the whole parse.
 */
package com.dalrono.signal.online

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object CctvParser {
    private fun JSONObject.str(k: String) = optString(k, "").trim()

    fun parse(text: String): List<LiveCamInfo> {
        // Throws JSONException when the text is not JSON or has no "data" array.
        val data = JSONObject(text).getJSONArray("data")
        val out = ArrayList<LiveCamInfo>(data.length())
        for (i in 0 until data.length()) {
            val entry = data.optJSONObject(i) ?: continue
            val cctv = entry.optJSONObject("cctv") ?: continue
            val loc = cctv.optJSONObject("location") ?: continue
            val district = loc.str("district").toIntOrNull() ?: continue
            val imageData = cctv.optJSONObject("imageData")
            val staticData = imageData?.optJSONObject("static")
            // An absent inService counts as in service; only "false", in any letter case, marks a
            // camera out.
            out += LiveCamInfo(
                district = district,
                name = loc.str("locationName"),
                place = loc.str("nearbyPlace"),
                route = loc.str("route"),
                direction = loc.str("direction"),
                imageUrl = Urls.clean(staticData?.str("currentImageURL")),
                videoUrl = Urls.clean(imageData?.str("streamingVideoURL")),
                updateMin = staticData?.str("currentImageUpdateFrequency")?.toIntOrNull(),
                inService = cctv.str("inService").lowercase(Locale.ROOT) != "false",
            )
        }
        return out
    }
}
