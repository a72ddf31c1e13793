package com.dalrono.signal.online

import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The zone ID applies daylight-saving shifts, which a fixed offset would miss.
 */
internal val PACIFIC: TimeZone = TimeZone.getTimeZone("America/Los_Angeles")

const val MN_NOT_AFFILIATED =
    "EzRadar is not affiliated with or endorsed by MnDOT or 511MN."

/** Attribution/affiliation copy for OregonDOT; the "not affiliated" sentence is the last one. */
const val ODOT_CREDIT =
    "Oregon DOT TripCheck Data API (api.odot.state.or.us). Data courtesy of ODOT / TripCheck.com. " +
        "EzRadar is not affiliated with or endorsed by ODOT or TripCheck."
/**
 * This must match the last sentence of ODOT_CREDIT word for word, so edit both together.
 */
const val ODOT_NOT_AFFILIATED = "EzRadar is not affiliated with or endorsed by ODOT or TripCheck."

/** Attribution for CTDOT; the "not affiliated" sentence is the last one. */
const val CT_CREDIT =
    "CTDOT CTroads API (ctroads.org). Data courtesy of CTDOT / CTroads. " +
        "EzRadar is not affiliated with or endorsed by CTDOT or CTroads."
/**
 * This must match the last sentence of CT_CREDIT word for word.
 */
const val CT_NOT_AFFILIATED = "EzRadar is not affiliated with or endorsed by CTDOT or CTroads."

/** Attribution/affiliation copy for NY511; the "not affiliated" sentence is the last one. */
const val NY_CREDIT =
    "NYSDOT 511NY. Data courtesy of 511NY / NYSDOT. powered by 511NY (511ny.org). " +
        "EzRadar is not affiliated with or endorsed by NYSDOT or 511NY."
/**
 * This must match the last sentence of NY_CREDIT word for word.
 */
const val NY_NOT_AFFILIATED = "EzRadar is not affiliated with or endorsed by NYSDOT or 511NY."

/** Whether the point lies inside the static California bounding box. */
internal fun inCa(lat: Double, lon: Double): Boolean =
    lat in 32.4..42.1 && lon in -124.6..-114.0

/** Great-circle distance in meters (haversine) — for "nearest to me". */
fun distM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).let { it * it } +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
    // 6,371,000 m is the mean Earth radius. One degree of latitude gives about 111,195 m.
    return 2 * 6_371_000.0 * asin(sqrt(a))
}

/** Items sorted nearest-first to (lat,lon); items without coords sort last; ties newest first. Nullable distances. */
fun sortByDistance(items: List<TrafficItem>, lat: Double, lon: Double): List<Pair<TrafficItem, Double?>> =
    items.map { it to (if (it.lat != null && it.lon != null) distM(lat, lon, it.lat, it.lon) else null) }
        .sortedWith(compareBy<Pair<TrafficItem, Double?>> { it.second == null }
            .thenBy { it.second ?: 0.0 }
            .thenByDescending { it.first.timeMs ?: 0L })
