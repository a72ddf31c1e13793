package com.dalrono.signal.online

/** The public feed endpoint map and image-URL normalizers. */
object Urls {
    // California Caltrans (GIS JSON). Districts 1-12.
    fun cctvDistrict(n: Int): String { checkDistrict(n); return "https://cwwp2.dot.ca.gov/data/d$n/cctv/cctvStatusD%02d.json".format(n) }
    fun laneClosures(n: Int): String { checkDistrict(n); return "https://cwwp2.dot.ca.gov/data/d$n/lcs/lcsStatusD%02d.json".format(n) }
    fun chainControls(n: Int): String { checkDistrict(n); return "https://cwwp2.dot.ca.gov/data/d$n/cc/ccStatusD%02d.json".format(n) }
    fun messageSigns(n: Int): String { checkDistrict(n); return "https://cwwp2.dot.ca.gov/data/d$n/cms/cmsStatusD%02d.json".format(n) }
    private fun checkDistrict(n: Int) { require(n in 1..12) { "Caltrans district must be 1-12" } }

    // CHP statewide incident feed (XML).
    const val CHP_INCIDENTS = "https://media.chp.ca.gov/sa_xml/sa.xml"
    val CHAIN_CONTROL_DISTRICTS = setOf(1, 2, 3, 6, 7, 8, 9, 10, 11) // districts with a chain-control feed

    // Minnesota - IRIS: camera list; incidents are gzipped XML.
    const val MN_CAMERAS = "https://data.dot.state.mn.us/iris/camera_pub"
    const val MN_INCIDENTS = "https://data.dot.state.mn.us/iris_xml/incident.xml.gz"

    // New York 511 JSON.
    const val NY_EVENTS = "https://511ny.org/api/GetEvents?format=json"
    const val NY_CAMERAS = "https://511ny.org/api/GetCameras?format=json"

    // Connecticut - ctroads.org JSON.
    const val CT_EVENTS = "https://ctroads.org/api/getevents?format=json"
    const val CT_CAMERAS = "https://ctroads.org/api/getcameras?format=json"

    // Oregon ODOT TripCheck.
    const val ODOT_INCIDENTS = "https://api.odot.state.or.us/tripcheck/Incidents"
    const val ODOT_ROAD_WEATHER = "https://api.odot.state.or.us/tripcheck/RW/Reports"
    const val ODOT_CAMERAS = "https://api.odot.state.or.us/tripcheck/Cctv/Inventory"

    // Multi-state WZDx Work Zone Feeds.
    const val WSDOT_WZDX = "https://wzdx.wsdot.wa.gov/api/v4/WorkZoneFeed"
    const val MN_WZDX = "https://mn.carsprogram.org/carsapi_v1/api/wzdx"
    const val IDAHO_WZDX = "https://511.idaho.gov/api/wzdx"
    const val ODOT_WZDX = "https://api.odot.state.or.us/tripcheck/WZDx/Activities"

    // Image hosts: strict scheme/host allowlists.
    private val CTROADS_IMAGE = Regex("""^https?://(www\.)?ctroads\.org(/[^\r\n]*)$""", RegexOption.IGNORE_CASE)
    private val NY511_IMAGE = Regex("""^https?://(www\.)?511ny\.org(/[^\r\n]*)$""", RegexOption.IGNORE_CASE)
    private val MNDOT_IMAGE_NAME = Regex("""^[A-Za-z0-9][A-Za-z0-9_-]{0,23}$""")
    private val TRIPCHECK_IMAGE = Regex("""^https?://(www\.)?tripcheck\.com(/[^\r\n]*)$""", RegexOption.IGNORE_CASE)

    fun ctroadsImage(url: String?): String? {
        val raw = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val m = CTROADS_IMAGE.find(raw) ?: return null
        return clean("https://ctroads.org${m.groupValues[2].replace(" ", "%20")}")
    }

    fun ny511Image(url: String?): String? {
        val raw = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val m = NY511_IMAGE.find(raw) ?: return null
        return clean("https://511ny.org${m.groupValues[2].replace(" ", "%20")}")
    }

    /** MnDOT image field is a plain filename; the direct URL is assembled, never stored as given. */
    fun mndotImage(name: String?): String? {
        // The name must be 1-24 letters, digits, "_" or "-", starting with a letter or digit. No
        // slash or dot can reach the assembled path.
        val component = name?.trim()?.takeIf { MNDOT_IMAGE_NAME.matches(it) } ?: return null
        return clean("https://video.dot.state.mn.us/video/image/metro/$component")
    }

    fun tripcheckImage(url: String?): String? {
        val raw = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val m = TRIPCHECK_IMAGE.find(raw) ?: return null
        // Unlike the other hosts, TripCheck paths are rebuilt on the www host.
        return clean("https://www.tripcheck.com${m.groupValues[2].replace(" ", "%20")}")
    }

    /** Normalize to an image URL that passes the host allowlist, or null. */
    fun clean(url: String?): String? {
        val s = url?.trim()?.replace(Regex("""^(https://[^/:]+):443/"""), "$1/") ?: return null
        return if (s.isEmpty() || !Hosts.ok(s)) null else s
    }
}
