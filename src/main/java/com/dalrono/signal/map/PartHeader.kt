/*
 * Holds one pack part's header fields and round-trips them through a JSONObject, with toJson and
 * fromJson using identical keys.
 */
package com.dalrono.signal.map

import org.json.JSONObject

class PartHeader(
    val packId: String, val part: Int, val parts: Int,
    val totalBytes: Long, val totalSha256: String,
    val offset: Long, val bytes: Long, val sha256: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("packId", packId).put("part", part).put("parts", parts)
        .put("totalBytes", totalBytes).put("totalSha256", totalSha256)
        .put("offset", offset).put("bytes", bytes).put("sha256", sha256)

    companion object {
        // Each getter throws on a missing key rather than falling back to a default.
        fun fromJson(h: JSONObject) = PartHeader(
            h.getString("packId"), h.getInt("part"), h.getInt("parts"),
            h.getLong("totalBytes"), h.getString("totalSha256"),
            h.getLong("offset"), h.getLong("bytes"), h.getString("sha256"),
        )
    }
}
