/*
 * Holds parsed facts for one camera; matchKey joins the district with the trimmed, lowercased
 * name, so names that differ only in case or padding still match.
 */
package com.dalrono.signal.online

/** Parsed camera facts. */
data class LiveCamInfo(
    val district: Int,
    val name: String,
    val place: String,
    val route: String,
    val direction: String,
    val imageUrl: String?,
    val videoUrl: String?,
    val updateMin: Int?,
    val inService: Boolean,
) {
    val matchKey: String
        get() = key(district, name)

    companion object {
        // Example: district 3 and name " Main St " give "3|main st".
        fun key(district: Int, name: String): String =
            "$district|${name.trim().lowercase()}"
    }
}
