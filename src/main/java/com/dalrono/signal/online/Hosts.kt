package com.dalrono.signal.online

import java.net.URL

/**
 * The sanctioned-host allowlist, checked by [ok].
 */
object Hosts {
    const val CALTRANS = "cwwp2.dot.ca.gov"
    const val CALTRANS_VIDEO = "wzmedia.dot.ca.gov"
    const val CHP = "media.chp.ca.gov"
    // Oregon — TRIPcheck (ODOT).
    const val ODOT_API = "api.odot.state.or.us"
    const val TRIPCHECK = "www.tripcheck.com"
    // Connecticut CTRoads (CTDOT).
    const val CTROADS = "ctroads.org"
    const val NY511 = "511ny.org"
    // ── WZDx regional feeds ──
    const val WSDOT_WZDX = "wzdx.wsdot.wa.gov"   // Washington
    const val IDAHO_511 = "511.idaho.gov"        // Idaho
    // Minnesota.
    const val MN_CARS = "mn.carsprogram.org"
    const val MN_IRIS = "data.dot.state.mn.us"
    const val MN_VIDEO = "video.dot.state.mn.us"

    /**
     * Only hosts in this set pass ok(); a new constant is unreachable until it is added here too.
     */
    val allowed: Set<String> = setOf(
        CALTRANS, CALTRANS_VIDEO, CHP, ODOT_API, TRIPCHECK,
        WSDOT_WZDX, IDAHO_511, CTROADS, NY511,
        MN_CARS, MN_IRIS, MN_VIDEO
    )

    /** Policy predicate: HTTPS, nothing but the port (-1 default or 443),
     *  no userinfo (`https://allowed@evil.example/` must not pass),
     *  and a listed host. Malformed URLs are rejected. */
    fun ok(url: String): Boolean = runCatching {
        // The URL constructor throws on malformed input or an unknown protocol; runCatching turns
        // that into false.
        val u = URL(url)
        // Matching is exact after lowercasing, so entries must be lowercase and subdomains of a
        // listed host do not pass.
        u.protocol == "https" &&
            u.host.lowercase() in allowed &&
            (u.port == -1 || u.port == 443) &&
            u.userInfo == null
    }.getOrDefault(false)
}
