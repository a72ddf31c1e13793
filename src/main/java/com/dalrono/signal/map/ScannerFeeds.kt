/*
 * Holds a fixed list of scanner stream links and a notice text, checks that list when the object
 * first initializes, and orders entries for display around an optional position. ranked splits the
 * entries by whether both coordinates are present. It sorts the located ones by distance from the
 * given point using distM, or by agency and name when there is no point, and always appends the
 * unlocated ones at the end. formatDistance turns each RankedFeed's metres into a short label.
 * allowedUrl is public, so other code can test a URL against the same two patterns the bundled
 * list must pass.
 */
package com.dalrono.signal.map

import com.dalrono.signal.online.distM

/** The bundled directory, and the rules for using it safely. */
object ScannerFeeds {
    /** Notice text about the third-party scanner streams. */
    const val NOTICE =
        "These are links to third-party volunteer internet streams (Broadcastify, OpenMHz and " +
        "similar), not the phone receiving radio. EzRadar does not play or embed audio. Streams " +
        "may be delayed, offline, or missing encrypted channels. Live status is not checked in " +
        "the app.\n\n" +
        "Los Angeles city law (LAMC 52.44) restricts listening to police radio in a vehicle " +
        "without a permit from the Chief of Police. Don't use this while driving.\n\n" +
        "Using public-safety audio to commit a crime or to evade arrest is a California " +
        "misdemeanor (Penal Code § 636.5)."

    /** The bundled scanner feed list. */
    val ALL: List<ScannerFeed> = listOf(
        ScannerFeed(
            id = "bcfy-26569",
            name = "LAPD Dispatch — Valley Bureau",
            agency = "LAPD",
            area = "San Fernando Valley (Devonshire, Foothill, Mission, North Hollywood, Topanga, Van Nuys, West Valley, Valley Traffic)",
            lat = 34.186,
            lon = -118.510,
            url = "https://www.broadcastify.com/listen/feed/26569",
            source = "Broadcastify",
            kind = FeedKind.FEED,
            notes = "Includes Topanga / Woodland Hills. Public listen page checked 13 Nov 2026; live status is not monitored in EzRadar.",
        ),
        ScannerFeed(
            id = "bcfy-33623",
            name = "LAPD Dispatch — West Divisions",
            agency = "LAPD",
            area = "Westside (Hollywood, Wilshire, West LA)",
            lat = 34.073,
            lon = -118.400,
            url = "https://www.broadcastify.com/listen/feed/33623",
            source = "Broadcastify",
            kind = FeedKind.FEED,
            notes = "Public listen page checked 13 Nov 2026; live status is not monitored in EzRadar.",
        ),
        ScannerFeed(
            id = "bcfy-20296",
            name = "LAPD — South Bureau",
            agency = "LAPD",
            area = "South Los Angeles (Southwest, Harbor, 77th Street, Southeast, South Bureau Traffic)",
            lat = 33.973,
            lon = -118.291,
            url = "https://www.broadcastify.com/listen/feed/20296",
            source = "Broadcastify",
            kind = FeedKind.FEED,
            notes = "Public listen page checked 13 Nov 2026; live status is not monitored in EzRadar. No Central Bureau feed was found on a public page.",
        ),
        ScannerFeed(
            id = "bcfy-10239",
            name = "CHP — Los Angeles and Orange County Centers",
            agency = "CHP",
            area = "Los Angeles and Orange County",
            lat = 33.980,
            lon = -118.150,
            url = "https://www.broadcastify.com/listen/feed/10239",
            source = "Broadcastify",
            kind = FeedKind.FEED,
            notes = "Wide-area feed. Public listen page listed in the research note; live status is untested in EzRadar.",
        ),
        ScannerFeed(
            id = "bcfy-44556",
            name = "Malibu Area Public Safety",
            agency = "LASD / CHP / fire",
            area = "Agoura Hills, Calabasas, Hidden Hills, Westlake Village, Topanga Canyon, Malibu (sheriff, CHP, fire mix)",
            lat = 34.090,
            lon = -118.720,
            url = "https://www.broadcastify.com/listen/feed/44556",
            source = "Broadcastify",
            kind = FeedKind.FEED,
            notes = "Nearest LASD-area mix for the west Valley / Calabasas side. Live status is untested in EzRadar.",
        ),
        ScannerFeed(
            id = "bcfy-18556",
            name = "LAFD Fire and EMS Dispatch — South Division",
            agency = "LAFD",
            area = "South of Mulholland (East and West Los Angeles through San Pedro); channels are also simulcast citywide",
            lat = 34.020,
            lon = -118.280,
            url = "https://www.broadcastify.com/listen/feed/18556",
            source = "Broadcastify",
            kind = FeedKind.FEED,
            notes = "Public listen page checked 13 Nov 2026; live status is not monitored in EzRadar.",
        ),
        ScannerFeed(
            id = "bcfy-29207",
            name = "LAFD — Grounds (tactical / command / operations)",
            agency = "LAFD",
            area = "City of Los Angeles (incident channels, not dispatch)",
            lat = 34.052,
            lon = -118.244,
            url = "https://www.broadcastify.com/listen/feed/29207",
            source = "Broadcastify",
            kind = FeedKind.FEED,
            notes = "Tactical/operations only, not dispatch. Public listen page checked 13 Nov 2026; live status is not monitored in EzRadar.",
        ),
        ScannerFeed(
            id = "openmhz-lapdvalley",
            name = "OpenMHz — LAPD Valley (call archive)",
            agency = "LAPD",
            area = "San Fernando Valley — archive of calls, not a live stream",
            lat = 34.186,
            lon = -118.510,
            url = "https://www.openmhz.com/system/lapdvalley",
            source = "OpenMHz",
            kind = FeedKind.ARCHIVE,
            notes = "Public system page. This is a call archive, not live radio. Whether it is currently populated is untested.",
        ),
        ScannerFeed(
            id = "openmhz-lapdwest",
            name = "OpenMHz — LAPD West (call archive)",
            agency = "LAPD",
            area = "West Bureau — archive of calls, not a live stream",
            lat = 34.073,
            lon = -118.400,
            url = "https://www.openmhz.com/system/lapdwest",
            source = "OpenMHz",
            kind = FeedKind.ARCHIVE,
            notes = "Public system page. This is a call archive, not live radio. Whether it is currently populated is untested.",
        ),
        ScannerFeed(
            id = "bcfy-ctid-201",
            name = "Broadcastify — Los Angeles County directory",
            agency = "Directory",
            area = "Los Angeles County (browse all listed feeds)",
            lat = null,
            lon = null,
            url = "https://www.broadcastify.com/listen/ctid/201",
            source = "Broadcastify",
            kind = FeedKind.DIRECTORY,
            notes = "A public directory page, not a single feed. Use this if nothing closer is in the bundled list.",
        ),
    )

    // Allowed URLs: Broadcastify feed/directory pages and OpenMHz system pages only.
    private val FEED = Regex("^https://www\\.broadcastify\\.com/listen/(feed|ctid)/[0-9]+$")
    /**
     * The path segment may hold only lower-case letters, digits, underscores and hyphens, so
     * "/system/lapdvalley" passes while "/system/LAPD" fails, and so does any trailing slash or
     * query string.
     */
    private val OPENMHZ = Regex("^https://www\\.openmhz\\.com/system/[a-z0-9_-]+$")

    /**
     * Object initializers run in textual order, so this block must stay below ALL, FEED and
     * OPENMHZ. Placed above the patterns, allowedUrl would run against vals that are not yet set.
     * A failing require throws IllegalArgumentException, and the object then fails to initialize
     * on first use.
     */
    init {
        // Check the bundled list at class load: every URL allowed, ids unique.
        ALL.forEach { require(allowedUrl(it.url)) { "bundled scanner URL failed the allow-list" } }
        // Duplicate ids shrink the distinct count; for example, two "bcfy-26569" entries among ten
        // give 9 distinct ids, and the check fails.
        require(ALL.map { it.id }.distinct().size == ALL.size)
    }

    fun allowedUrl(url: String): Boolean = FEED.matches(url) || OPENMHZ.matches(url)

    /**
     * Located feeds nearest the given point, ties broken by name so the order
     * is stable. Feeds with no single location sort last.
     */
    fun ranked(lat: Double?, lon: Double?): List<RankedFeed> {
        // The two filters split ALL into two parts with no overlap. An entry with just one
        // coordinate set lands in unlocated.
        val located = ALL.filter { it.lat != null && it.lon != null }
        val unlocated = ALL.filter { it.lat == null || it.lon == null }

        // The distance ordering needs both lat and lon. If either is null, the agency-and-name
        // ordering is used.
        val ranked =
            if (lat != null && lon != null)
                // The !! assertions rely on located holding only entries with both coordinates
                // set. The name tie-break matters for the Valley pair that shares 34.186,
                // -118.510: their distances are equal, and "LAPD Dispatch — Valley Bureau" sorts
                // before "OpenMHz — LAPD Valley".
                located.map { RankedFeed(it, distM(lat, lon, it.lat!!, it.lon!!)) }
                    .sortedWith(compareBy<RankedFeed> { it.distanceM ?: Double.MAX_VALUE }.thenBy { it.feed.name })
            else
                // No point given: sort by agency, then name.
                located.map { RankedFeed(it, null) }
                    .sortedWith(compareBy<RankedFeed> { it.feed.agency }.thenBy { it.feed.name })

        // Unlocated entries keep their order from ALL and carry a null distance, so the directory
        // entry comes last on both paths. The result always has ALL.size items.
        return ranked + unlocated.map { RankedFeed(it, null) }
    }

    /**
     * Null gives an empty string, so a caller can print the label without checking for a missing
     * distance.
     */
    fun formatDistance(m: Double?): String = when {
        m == null -> ""
        // The metres are truncated, not rounded, so 999.9 gives "999 m".
        m < 1000 -> "${m.toInt()} m"
        // 2345 gives "2.3 km". format uses the default locale, so the decimal mark may be a comma.
        // From 10 000 the kilometres are truncated, so 15 800 gives "15 km".
        m < 10_000 -> "%.1f km".format(m / 1000.0)
        else -> "${(m / 1000.0).toInt()} km"
    }
}
