package com.dalrono.signal.online

/**
 * Regional districts, computed client-side from incident GPS.
 */
object TrafficDistricts {

    /** Max distinct districts that may be in view before the result is capped. */
    const val MAX = 4

    /**
     * From rows [Triple(district, lat, lon)], derive each district's
     * bounding box padded by [pad] degrees.
     */
    fun boxes(points: List<Triple<Int, Double, Double>>, pad: Double = 0.25): List<DistrictBox> =
        points.groupBy { it.first }.map { (d, rows) ->
            DistrictBox(
                district = d,
                minLat = rows.minOf { it.second } - pad,
                maxLat = rows.maxOf { it.second } + pad,
                minLon = rows.minOf { it.third } - pad,
                maxLon = rows.maxOf { it.third } + pad,
            )
        }.sortedBy { it.district }

    /**
     * Districts whose padded box intersects the viewport, plus whether that overflowed
     * [MAX]. When it does, the district list is empty.
     */
    fun inView(
        boxes: List<DistrictBox>,
        minLat: Double, maxLat: Double, minLon: Double, maxLon: Double,
    ): Pair<List<Int>, Boolean> {
        // Boxes that miss the viewport are dropped, and hits keep the order of the input list,
        // which is ascending district when it comes from boxes().
        val hits = boxes.filter { it.intersects(minLat, maxLat, minLon, maxLon) }.map { it.district }
        // Exactly MAX hits are still returned; one more gives an empty list and true. For example,
        // 5 hits give ([], true), so the caller learns nothing about which districts matched.
        return if (hits.size > MAX) emptyList<Int>() to true else hits to false
    }
}
