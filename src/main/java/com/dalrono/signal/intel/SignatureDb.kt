/*
 * Holds a fixed catalogue of device signatures and turns one scanned device record into a list of
 * matches and a single detection verdict. Entries in ALL are built by small helpers that fix the
 * match kind, level, scope and source tag. At initialization they are split into lookup maps and
 * regex lists, one per match kind. matches() checks a DeviceEntity against those indexes along a
 * BLE path, or a non-BLE path that treats the name as an SSID, then against Remote ID data and the
 * MAC block owner. verdict() groups the matches by family and ranks them to choose the family
 * shown and its wording, and classify() chains the two.
 */
package com.dalrono.signal.intel

import com.dalrono.signal.data.DeviceEntity

/**
 * Curated signatures. Every entry names its public source (IEEE MAC block, Bluetooth SIG
 * company ID, an assigned SIG member service UUID, a protocol frame header, a defined SSID
 * format, or published BLE advertisement research) and carries a stable id.
 */
object SignatureDb {

    /**
     * Public so other code can reuse it; every vehicle-router entry below appends it to its own
     * note, so it appears on each router card.
     */
    const val ROUTER_NOTE =
        "Patrol cars often carry these, but so do buses, ambulances, utility and delivery " +
        "trucks and businesses. Never proof of a police vehicle."

    /**
     * Default source tag for every entry built with oui(); router entries that call Signature
     * directly pass it explicitly.
     */
    private const val IEEE = "IEEE-OUI"
    /**
     * Default source tag of cid(); entries also cited elsewhere override it with a combined
     * "SIG-CID; …" string.
     */
    private const val SIG_CID = "SIG-CID"
    /**
     * Default source tag of uuid(); SmartTag entries override it with a combined tag.
     */
    private const val SIG_MEM = "SIG-MEMBER-UUID"
    /**
     * Shared by the two Meta company IDs and three Meta service UUIDs, all at Scope.SOURCE, so
     * each of them ranks as a maker-level match.
     */
    private const val META_NOTE =
        "Meta's IDs are shared by Ray-Ban / Oakley Meta glasses and Quest headsets, so the family is only a guess."
    /**
     * Reused by every Motorola Solutions entry; the OUI entry adds further text around it in a
     * string template.
     */
    private const val MSI_NOTE =
        "Motorola Solutions makes two-way radios, body cameras, in-car video and other gear. Maker only."
    /**
     * Attached only to the five BLE_UUID_REPORTED entries, which are indexed separately from the
     * SIG-assigned 16-bit UUIDs.
     */
    private const val RAVEN_NOTE =
        "Community-reported research, not confirmed by Flock and not proof of a camera or of " +
        "enforcement. Same label as the community-reported ALPR pins on the map: Possible, " +
        "never Detected. Raven is Flock's acoustic (gunshot) sensor. These 16-bit service " +
        "values were reported from a firmware analysis and are not assigned to Flock by the " +
        "Bluetooth SIG, so any device could use them."
    /**
     * Reused unchanged by the four Axon BLE entries; the Axon OUI entry appends OUI_NOTE after a
     * space.
     */
    private const val AXON_NOTE =
        "Axon (formerly TASER International) makes body cameras, in-car video, TASER devices " +
        "and Signal sensors. This proves an Axon radio, not which product, who carries it, " +
        "or any agency."
    /**
     * Appended to nearly every OUI entry's note, so it must read well after any preceding
     * sentence.
     */
    private const val OUI_NOTE = "IEEE MAC blocks are owner registrations; the same owner uses them across product lines."
    // Community-reported Flock research. Same label as the map's community-reported ALPR pins:
    // "possible", never "detected".
    const val FLOCK_NOTE =
        "Community-reported research, not confirmed by Flock and not proof of a camera or of " +
        "enforcement. Same label as the community-reported ALPR pins on the map: Possible, " +
        "never Detected."

    /**
     * Builds a BLE_COMPANY signature whose value is the hex company ID text; the lookup in
     * matches() is by the integer manufacturer ID from the device, so the text must be the four
     * hex digits without a prefix.
     */
    private fun cid(
        id: String, family: Family, maker: String, companyIdHex: String, level: Level,
        scope: Scope, what: String, note: String, source: String = SIG_CID,
    ) = Signature(id, family, maker, MatchKind.BLE_COMPANY, companyIdHex, level, scope, what, note, source)

    /**
     * Builds a BLE_UUID signature for an SIG-assigned 16-bit service UUID, given as four hex
     * digits and looked up by the integers that uuid16s() returns.
     */
    private fun uuid(
        id: String, family: Family, maker: String, uuidHex: String, level: Level,
        scope: Scope, what: String, note: String, source: String = SIG_MEM,
    ) = Signature(id, family, maker, MatchKind.BLE_UUID, uuidHex, level, scope, what, note, source)

    /**
     * Builds an OUI signature whose value is the registry assignee name; level is always POSSIBLE
     * and scope SOURCE, so an OUI-only match can rank at most 1 and never yields "Detected".
     */
    private fun oui(
        id: String, family: Family, maker: String, assignee: String, what: String, note: String,
    ) = Signature(id, family, maker, MatchKind.OUI, assignee, Level.POSSIBLE, Scope.SOURCE, what, note, IEEE)

    /**
     * Declaration order matters: the index maps below keep entries in this order, so matches()
     * reports them in this order, and verdict() keeps that order among matches of equal rank.
     */
    val ALL: List<Signature> = listOf(
        // ---- Body-worn cameras ----
        cid("axon-cid", Family.BODYCAM, "Axon", "034D", Level.DETECTED, Scope.SOURCE, "Axon device", AXON_NOTE),
        uuid("axon-fe6b", Family.BODYCAM, "Axon", "FE6B", Level.DETECTED, Scope.SOURCE, "Axon device", AXON_NOTE),
        uuid("axon-fe6c", Family.BODYCAM, "Axon", "FE6C", Level.DETECTED, Scope.SOURCE, "Axon device", AXON_NOTE),
        uuid("axon-fc81", Family.BODYCAM, "Axon", "FC81", Level.DETECTED, Scope.SOURCE, "Axon device", AXON_NOTE),
        oui("axon-oui", Family.BODYCAM, "Axon", "Axon Enterprise, Inc.", "Axon device", AXON_NOTE + " " + OUI_NOTE),

        cid("msi-cid", Family.BODYCAM, "Motorola Solutions", "04EC", Level.DETECTED, Scope.SOURCE, "Motorola Solutions device", MSI_NOTE),
        uuid("msi-fe04", Family.BODYCAM, "Motorola Solutions", "FE04", Level.DETECTED, Scope.SOURCE, "Motorola Solutions device", MSI_NOTE),
        uuid("msi-fd8e", Family.BODYCAM, "Motorola Solutions", "FD8E", Level.DETECTED, Scope.SOURCE, "Motorola Solutions device", MSI_NOTE),
        oui("msi-oui", Family.BODYCAM, "Motorola Solutions", "Motorola Solutions Inc.", "Motorola Solutions device", "$MSI_NOTE Some of its MAC blocks are legacy enterprise Wi-Fi gear. $OUI_NOTE"),

        oui("digitalally-oui", Family.BODYCAM, "Digital Ally", "Digital Ally, Inc.", "Digital Ally device", "Digital Ally makes body-worn and in-car video. $OUI_NOTE"),
        oui("watchguard-oui", Family.BODYCAM, "WatchGuard Video", "WatchGuard Video", "WatchGuard Video device", "WatchGuard Video (now Motorola Solutions) made in-car and body-worn video. Not WatchGuard Technologies (firewalls). $OUI_NOTE"),
        oui("utility-oui", Family.BODYCAM, "Utility (BodyWorn)", "Utility, Inc", "Utility BodyWorn device", "Utility, Inc. makes BodyWorn cameras and in-car video / routers. $OUI_NOTE"),
        oui("zepcam-oui", Family.BODYCAM, "Zepcam", "Zepcam B.V.", "Zepcam device", "Zepcam makes body-worn cameras. $OUI_NOTE"),

        // ---- Patrol / security robots ----
        oui("bostondynamics-oui", Family.PATROL_ROBOT, "Boston Dynamics", "Boston Dynamics", "Boston Dynamics robot", "Boston Dynamics makes Spot and other robots used for inspection and security. $OUI_NOTE"),
        oui("nuro-oui", Family.DELIVERY_ROBOT, "Nuro", "Nuro.ai", "Nuro vehicle", "Nuro builds autonomous delivery vehicles. $OUI_NOTE"),

        // ---- Drones ----
        Signature("rid-ble", Family.DRONE, "any (ASTM F3411)", MatchKind.REMOTE_ID, "BLE", Level.DETECTED, Scope.FAMILY,
            "drone Remote ID broadcast",
            "Service data 0xFFFA with application code 0x0D carrying a valid Open Drone ID message. Could be a drone or a broadcast Remote ID module.",
            "ASTM-RID"),
        Signature("rid-wifi", Family.DRONE, "any (ASTM F3411)", MatchKind.REMOTE_ID, "WIFI", Level.DETECTED, Scope.FAMILY,
            "drone Remote ID broadcast",
            "Wi-Fi beacon vendor element FA:0B:BC type 0x0D carrying a valid Open Drone ID message pack.",
            "ASTM-RID"),
        cid("dji-cid", Family.DRONE, "DJI", "08AA", Level.DETECTED, Scope.SOURCE, "DJI device",
            "DJI makes drones and also handheld gimbals, action cameras and mics, so the drone family is only a guess."),
        oui("dji-oui", Family.DRONE, "DJI", "SZ DJI TECHNOLOGY CO.,LTD", "DJI device", "DJI makes drones and handheld cameras. $OUI_NOTE"),
        oui("parrot-oui", Family.DRONE, "Parrot", "PARROT SA", "Parrot device", "Parrot makes drones; older Parrot products were car kits and headphones. $OUI_NOTE"),
        oui("skydio-oui", Family.DRONE, "Skydio", "Skydio Inc.", "Skydio drone", "Skydio makes drones and docks. $OUI_NOTE"),
        oui("autel-oui", Family.DRONE, "Autel Robotics", "Autel Robotics USA LLC", "Autel Robotics drone", "Autel Robotics makes drones. $OUI_NOTE"),

        // ---- Smart glasses ----
        cid("luxottica-cid", Family.SMART_GLASSES, "Luxottica", "0D53", Level.DETECTED, Scope.FAMILY,
            "smart glasses (Luxottica)", "Luxottica (EssilorLuxottica) makes the Ray-Ban and Oakley Meta frames; its only Bluetooth products are smart glasses.", "SIG-CID; NEARBY-GLASSES"),
        cid("evenrealities-cid", Family.SMART_GLASSES, "Even Realities", "10F9", Level.DETECTED, Scope.FAMILY,
            "smart glasses (Even Realities)", "Even Realities makes only smart glasses."),
        cid("vuzix-cid", Family.SMART_GLASSES, "Vuzix", "060C", Level.DETECTED, Scope.FAMILY,
            "smart glasses (Vuzix)", "Vuzix makes smart glasses / AR headsets."),
        cid("meta-cid", Family.SMART_GLASSES, "Meta", "01AB", Level.DETECTED, Scope.SOURCE, "Meta device", META_NOTE, "SIG-CID; NEARBY-GLASSES"),
        cid("metatech-cid", Family.SMART_GLASSES, "Meta", "058E", Level.DETECTED, Scope.SOURCE, "Meta device", META_NOTE, "SIG-CID; NEARBY-GLASSES"),
        uuid("meta-fd5f", Family.SMART_GLASSES, "Meta", "FD5F", Level.DETECTED, Scope.SOURCE, "Meta device", META_NOTE),
        uuid("meta-feb7", Family.SMART_GLASSES, "Meta", "FEB7", Level.DETECTED, Scope.SOURCE, "Meta device", META_NOTE),
        uuid("meta-feb8", Family.SMART_GLASSES, "Meta", "FEB8", Level.DETECTED, Scope.SOURCE, "Meta device", META_NOTE),
        cid("snap-cid", Family.SMART_GLASSES, "Snap", "03C2", Level.DETECTED, Scope.SOURCE, "Snap device", "Snap's hardware is mainly Spectacles, but the ID proves the maker only.", "SIG-CID; NEARBY-GLASSES"),
        uuid("snap-fe45", Family.SMART_GLASSES, "Snap", "FE45", Level.DETECTED, Scope.SOURCE, "Snap device", "Maker only."),

        oui("luxottica-oui", Family.SMART_GLASSES, "Luxottica", "LUXOTTICA GROUP S.P.A.", "Luxottica device", OUI_NOTE),
        oui("evenrealities-oui", Family.SMART_GLASSES, "Even Realities", "Even Realities Ltd.", "Even Realities device", OUI_NOTE),
        oui("vuzix-oui", Family.SMART_GLASSES, "Vuzix", "Vuzix Corporation", "Vuzix device", OUI_NOTE),
        Signature("rbmeta-name", Family.SMART_GLASSES, "Meta / Luxottica", MatchKind.BLE_NAME, "^(ray-?ban meta|rb meta)",
            Level.POSSIBLE, Scope.SOURCE, "Ray-Ban Meta glasses", "Name seen while pairing; anyone can set a BLE name.", "RBMETA-NAME"),

        // ---- Location trackers ----
        Signature("dult-fcb2", Family.TRACKER, "any (IETF DULT)", MatchKind.BLE_UUID, "FCB2", Level.DETECTED, Scope.FAMILY,
            "location tracker (DULT frame)",
            "The DULT unwanted-tracking frame (service data 0xFCB2) is only sent by location-enabled accessories.", "DULT"),
        Signature("apple-findmy", Family.TRACKER, "Apple", MatchKind.PROTOCOL, "findmy", Level.DETECTED, Scope.SOURCE,
            "Apple Find My beacon",
            "Apple offline-finding frame (company 0x004C, type 0x12). Sent by AirTags and also by AirPods and other Find My devices.", "APPLE-FINDMY"),
        Signature("google-fmdn", Family.TRACKER, "Google", MatchKind.PROTOCOL, "fmdn", Level.DETECTED, Scope.SOURCE,
            "Google Find Hub beacon",
            "Find My Device network frame (Eddystone 0xFEAA, frame 0x40/0x41). Sent by trackers and some phones / earbuds.", "GOOGLE-FMDN"),
        cid("tile-cid", Family.TRACKER, "Tile", "067C", Level.DETECTED, Scope.FAMILY, "Tile tracker", "Tile also licenses its finder into a few partner products."),
        uuid("tile-feed", Family.TRACKER, "Tile", "FEED", Level.DETECTED, Scope.FAMILY, "Tile tracker", "Tile also licenses its finder into a few partner products."),
        uuid("tile-feec", Family.TRACKER, "Tile", "FEEC", Level.DETECTED, Scope.FAMILY, "Tile tracker", ""),
        uuid("tile-fd84", Family.TRACKER, "Tile", "FD84", Level.DETECTED, Scope.FAMILY, "Tile tracker", ""),
        cid("chipolo-cid", Family.TRACKER, "Chipolo", "08C3", Level.DETECTED, Scope.FAMILY, "Chipolo tracker", "Chipolo makes only trackers."),
        uuid("chipolo-fe33", Family.TRACKER, "Chipolo", "FE33", Level.DETECTED, Scope.FAMILY, "Chipolo tracker", ""),
        uuid("chipolo-fe65", Family.TRACKER, "Chipolo", "FE65", Level.DETECTED, Scope.FAMILY, "Chipolo tracker", ""),
        uuid("smarttag-fd5a", Family.TRACKER, "Samsung", "FD5A", Level.DETECTED, Scope.FAMILY, "Samsung SmartTag", "0xFD5A is the registered-SmartTag advertisement.", "SIG-MEMBER-UUID; SAMSUNG-SMARTTAG"),
        uuid("smarttag-fd59", Family.TRACKER, "Samsung", "FD59", Level.DETECTED, Scope.FAMILY, "Samsung SmartTag (unregistered)", "0xFD59 is the not-yet-registered SmartTag advertisement.", "SIG-MEMBER-UUID; SAMSUNG-SMARTTAG"),
        uuid("samsung-fd69", Family.TRACKER, "Samsung", "FD69", Level.POSSIBLE, Scope.SOURCE, "Samsung offline-finding beacon", "Samsung offline finding is used by tags and by Galaxy phones, watches and earbuds.", "SIG-MEMBER-UUID; SAMSUNG-SMARTTAG"),

        // ---- Dashcams ----
        Signature("blackvue-ssid", Family.DASHCAM, "BlackVue (Pittasoft)", MatchKind.SSID, "^BlackVue[0-9A-Z]+-[0-9A-Z]{2,}$",
            Level.DETECTED, Scope.FAMILY, "BlackVue dashcam", "Default SSID = model name + suffix (e.g. BlackVue590XPlus-******). Owners can rename it.", "BLACKVUE"),
        Signature("viofo-ssid", Family.DASHCAM, "VIOFO", MatchKind.SSID, "^(5G_)?VIOFO_[0-9A-Z]+_[0-9A-Z]{2,}$",
            Level.DETECTED, Scope.FAMILY, "VIOFO dashcam", "Default SSID format VIOFO_<model>_XXXX / 5G_VIOFO_<model>_XXXX.", "VIOFO"),
        Signature("thinkware-ssid", Family.DASHCAM, "Thinkware", MatchKind.SSID, "^Thinkware_[0-9A-Z]{1,8}$",
            Level.DETECTED, Scope.FAMILY, "Thinkware dashcam", "Default SSID Thinkware_xx (e.g. Thinkware_68).", "THINKWARE"),
        Signature("70mai-ssid", Family.DASHCAM, "70mai", MatchKind.SSID, "^70mai_[0-9A-Z]+_[0-9A-Z]{2,}$",
            Level.DETECTED, Scope.FAMILY, "70mai dashcam", "Default hotspot 70mai_<model>_XXXX (e.g. 70mai_M800_XXXX).", "70MAI"),
        cid("70mai-cid", Family.DASHCAM, "70mai", "0909", Level.DETECTED, Scope.SOURCE, "70mai device", "70mai mainly makes dashcams but also other car accessories; maker only."),
        uuid("70mai-fd4d", Family.DASHCAM, "70mai", "FD4D", Level.DETECTED, Scope.SOURCE, "70mai device", "Maker only."),
        uuid("70mai-fd4e", Family.DASHCAM, "70mai", "FD4E", Level.DETECTED, Scope.SOURCE, "70mai device", "Maker only."),

        oui("pittasoft-oui", Family.DASHCAM, "BlackVue (Pittasoft)", "Pittasoft", "BlackVue (Pittasoft) device", OUI_NOTE),
        oui("thinkware-oui", Family.DASHCAM, "Thinkware", "Thinkware Co. Ltd.", "Thinkware device", OUI_NOTE),
        oui("70mai-oui", Family.DASHCAM, "70mai", "70mai Co.,Ltd.", "70mai device", OUI_NOTE),

        // ---- Flock Safety — community-reported research, Possible, never Detected ----
        // Mirrors the map's community-reported ALPR pins: "possible", never "detected".
        Signature("flock-oui", Family.FLOCK, "Flock Safety", MatchKind.OUI, "Flock Safety",
            Level.POSSIBLE, Scope.SOURCE, "Flock Safety radio",
            FLOCK_NOTE +
                " The MAC block is registered to Flock Safety in the IEEE registry.",
            "IEEE-OUI; FLOCK-YOU"),
        Signature("flock-ssid", Family.FLOCK, "Flock Safety", MatchKind.SSID, "^Flock(-[0-9A-F]{6})?$",
            Level.POSSIBLE, Scope.SOURCE, "Flock Safety camera hotspot",
            FLOCK_NOTE +
                " Reported setup hotspot name Flock-XXXXXX (last 6 MAC hex) or bare Flock. " +
                "Researchers report Flock turned this hotspot off around Dec 2025, so it's rare " +
                "now. Anyone can name a network this.",
            "FLOCK-YOU; DEFLOCK"),
        Signature("flock-penguin-name", Family.FLOCK, "Flock Safety", MatchKind.BLE_NAME,
            "^Penguin-[0-9]{10}$", Level.POSSIBLE, Scope.SOURCE, "Flock battery pack (Penguin)",
            FLOCK_NOTE +
                " Reported BLE name of the external battery pack used on some Flock poles. " +
                "Researchers report these ads largely stopped in spring 2026.",
            "FLOCK-YOU; DEFLOCK"),
        Signature("flock-battery-name", Family.FLOCK, "Flock Safety", MatchKind.BLE_NAME,
            "^FS Ext Battery$", Level.POSSIBLE, Scope.SOURCE, "Flock battery pack",
            FLOCK_NOTE +
                " Reported BLE name \"FS Ext Battery\" of the external battery pack.",
            "FLOCK-YOU; DEFLOCK"),
        Signature("flock-accessory-uuid", Family.FLOCK, "Flock Safety", MatchKind.BLE_UUID128,
            "e8ccbb38-9532-46a8-9fe5-1814df172e6f", Level.POSSIBLE, Scope.SOURCE,
            "Flock accessory service",
            FLOCK_NOTE +
                " 128-bit service UUID reported from a camera firmware analysis; a phone sees it " +
                "only if the device puts it in its advertisement.",
            "FLOCK-YOU"),
        // Flock Raven acoustic sensors: reported 16-bit service values, matched on the literal value.
        Signature("flock-raven-3100", Family.FLOCK, "Flock Safety (Raven)",
            MatchKind.BLE_UUID_REPORTED, "3100", Level.POSSIBLE, Scope.SOURCE, "Flock Raven sensor",
            RAVEN_NOTE, "FLOCK-YOU"),
        Signature("flock-raven-3200", Family.FLOCK, "Flock Safety (Raven)",
            MatchKind.BLE_UUID_REPORTED, "3200", Level.POSSIBLE, Scope.SOURCE, "Flock Raven sensor",
            RAVEN_NOTE, "FLOCK-YOU"),
        Signature("flock-raven-3300", Family.FLOCK, "Flock Safety (Raven)",
            MatchKind.BLE_UUID_REPORTED, "3300", Level.POSSIBLE, Scope.SOURCE, "Flock Raven sensor",
            RAVEN_NOTE, "FLOCK-YOU"),
        Signature("flock-raven-3400", Family.FLOCK, "Flock Safety (Raven)",
            MatchKind.BLE_UUID_REPORTED, "3400", Level.POSSIBLE, Scope.SOURCE, "Flock Raven sensor",
            RAVEN_NOTE, "FLOCK-YOU"),
        Signature("flock-raven-3500", Family.FLOCK, "Flock Safety (Raven)",
            MatchKind.BLE_UUID_REPORTED, "3500", Level.POSSIBLE, Scope.SOURCE, "Flock Raven sensor",
            RAVEN_NOTE, "FLOCK-YOU"),

        // ---- Vehicle routers (dual-use, Possible) ----
        Signature("cradlepoint-oui", Family.VEHICLE_ROUTER, "Cradlepoint (Ericsson)", MatchKind.OUI, "CradlePoint, Inc",
            Level.POSSIBLE, Scope.SOURCE, "Cradlepoint router", "Cradlepoint makes rugged vehicle routers (IBR / R series). " + ROUTER_NOTE + " " + OUI_NOTE, IEEE),
        Signature("cradlepoint-ssid", Family.VEHICLE_ROUTER, "Cradlepoint (Ericsson)", MatchKind.SSID,
            "^(COR ?)?(IBR(200|350|600|650|900|1100|1150|1700)|R(500|920|980|1900|2100))[A-Z0-9]*-?[0-9A-F]{3}$",
            Level.POSSIBLE, Scope.SOURCE, "Cradlepoint vehicle router (default name)", "Cradlepoint's documented default Wi-Fi name is the model plus the last 3 MAC characters (e.g. IBR900-f76, IBR1100-xxx). " + ROUTER_NOTE, "CRADLEPOINT-DOCS"),
        Signature("sierra-oui", Family.VEHICLE_ROUTER, "Sierra Wireless (Semtech)", MatchKind.OUI, "Sierra Wireless, ULC",
            Level.POSSIBLE, Scope.SOURCE, "Sierra Wireless device", "Sierra Wireless makes AirLink vehicle routers (MG90, RV / XR series) and also cellular modules in many products. " + ROUTER_NOTE + " " + OUI_NOTE, IEEE),
        Signature("airlink-oui", Family.VEHICLE_ROUTER, "Sierra Wireless AirLink", MatchKind.OUI, "AirLink Communications, Inc.",
            Level.POSSIBLE, Scope.SOURCE, "AirLink router", "AirLink Communications (now part of Sierra Wireless / Semtech) made vehicle cellular gateways. " + ROUTER_NOTE + " " + OUI_NOTE, IEEE),
        Signature("airlink-mg90-ssid", Family.VEHICLE_ROUTER, "Sierra Wireless AirLink", MatchKind.SSID, "^N[A-Z][0-9]{14}$",
            Level.POSSIBLE, Scope.SOURCE, "AirLink MG90 router (default name)", "Sierra's MG90 guide says a factory-default unit broadcasts its serial number as the Wi-Fi name (e.g. ND60510068011018). " + ROUTER_NOTE, "SIERRA-MG90-DOCS"),
        Signature("panasonic-connect-oui", Family.VEHICLE_ROUTER, "Panasonic Connect (Toughbook)", MatchKind.OUI, "Panasonic Connect Co., Ltd.",
            Level.POSSIBLE, Scope.SOURCE, "Panasonic Connect device", "Panasonic Connect makes Toughbook rugged laptops / tablets used in vehicles, and other business gear. Most Toughbooks use an Intel Wi-Fi chip, so many never show this prefix. " + ROUTER_NOTE + " " + OUI_NOTE, IEEE),
        Signature("harris-oui", Family.VEHICLE_ROUTER, "Harris (L3Harris)", MatchKind.OUI, "Harris Corporation", Level.POSSIBLE,
            Scope.SOURCE, "Harris device", "Harris (now L3Harris) makes public-safety radios and vehicle radio gear; these are older registrations. " + ROUTER_NOTE + " " + OUI_NOTE, IEEE),
        Signature("harris-gov-oui", Family.VEHICLE_ROUTER, "Harris (L3Harris)", MatchKind.OUI, "Harris Government Communications", Level.POSSIBLE,
            Scope.SOURCE, "Harris device", "Harris Government Communications (now L3Harris). " + ROUTER_NOTE + " " + OUI_NOTE, IEEE),
    )

    // Signatures indexed by the identity field each kind matches on.
    private val byCompany = ALL.filter { it.kind == MatchKind.BLE_COMPANY }.groupBy { it.hex }
    /**
     * These indexes read ALL during object initialization, so they must stay declared after it; if
     * one were moved above, ALL would still be null when it runs. The company, 16-bit and
     * reported-UUID maps are looked up with Int keys taken from the device.
     */
    private val byUuid = ALL.filter { it.kind == MatchKind.BLE_UUID }.groupBy { it.hex }
    /**
     * Keyed by the lowercased assignee so matches() can look up the scanner's vendor text after
     * trimming and lowercasing it.
     */
    private val byOui = ALL.filter { it.kind == MatchKind.OUI }.groupBy { it.value.lowercase() }
    /**
     * SSID patterns have no key to index on, so matches() tests every one in turn against the
     * whole name.
     */
    private val ssids = ALL.filter { it.kind == MatchKind.SSID }
    /**
     * BLE name patterns are likewise scanned in full for each named BLE device.
     */
    private val bleNames = ALL.filter { it.kind == MatchKind.BLE_NAME }
    /**
     * Kept apart from byUuid so values not assigned by the Bluetooth SIG stay their own kind;
     * matches() probes both maps with the same 16-bit values.
     */
    private val byReportedUuid = ALL.filter { it.kind == MatchKind.BLE_UUID_REPORTED }.groupBy { it.hex }
    /**
     * Keyed by the lowercased 128-bit UUID, matching the lowercase strings the uuid128s() function
     * returns; the map and the function share this name, and a call with arguments resolves to the
     * function.
     */
    private val uuid128s = ALL.filter { it.kind == MatchKind.BLE_UUID128 }.groupBy { it.value.lowercase() }

    /** Lowercase 128-bit service UUIDs found in a device's space / comma separated service UUID text. */
    fun uuid128s(serviceUuids: String): Set<String> =
        serviceUuids.split(' ', ',').map { it.trim().lowercase() }
            .filter { it.length == 36 && it[8] == '-' }.toSet()

    /**
     * Throws NoSuchElementException if the id is absent, so every id passed in matches() must
     * exist in ALL.
     */
    private fun one(id: String) = ALL.first { it.id == id }

    // Device types with no reliable public signature.
    val NO_PUBLIC_SIGNATURE = listOf(
        "Knightscope security robots (no published BLE ID, MAC block or SSID format)",
        "Starship, Serve, Kiwibot and Coco delivery robots (no published IDs found)",
        "Most police / city cameras and ALPR: most broadcast nothing a phone can identify. EzRadar can flag a Possible Flock radio only when one broadcasts a known community-reported signature, and never says Detected. Current Flock units reportedly send only Wi-Fi probe requests, which Android apps can't see.",
        "Getac rugged laptops / in-car computers (no IEEE MAC block registered to Getac; they use other makers' Wi-Fi chips)",
        "Motorola Solutions in-car gear is already covered by the Motorola Solutions maker signatures above (Body-worn / in-car video family)",
    )

    /**
     * 16-bit service UUIDs in a device's service UUID text, written either as "0xXXXX" or as
     * the full Bluetooth base UUID.
     */
    fun uuid16s(serviceUuids: String): Set<Int> =
        serviceUuids.split(' ', ',').mapNotNull { raw ->
            val u = raw.trim().lowercase()
            // Splitting on both space and comma yields empty tokens for ", " separators; they fall
            // to the else branch and are dropped by mapNotNull.
            when {
                // "0xfe6b" has length 6, so substring(2) gives "fe6b" and parses to 0xFE6B; a
                // token such as "0xzzzz" fails toIntOrNull and is dropped.
                u.startsWith("0x") && u.length == 6 -> u.substring(2).toIntOrNull(16)
                // Full base-UUID form: characters 4 to 8 hold the 16-bit value, e.g.
                // "0000fe6b-0000-1000-8000-00805f9b34fb" gives "fe6b". Such a token also passes
                // the uuid128s() filter, but finds nothing there unless that exact string is
                // registered.
                u.length == 36 && u.startsWith("0000") && u.endsWith("-0000-1000-8000-00805f9b34fb") ->
                    u.substring(4, 8).toIntOrNull(16)
                else -> null
            }
        }.toSet()

    /** How this device matched (company ID, service UUID, name, SSID, Remote ID or OUI). */
    fun matches(d: DeviceEntity): List<SigMatch> {
        // Collects every hit from every index with a display string of the matched evidence; the
        // list may hold several families and is passed to verdict() unchanged.
        val out = mutableListOf<SigMatch>()
        // The radio text must equal "BLE" exactly; any other value takes the name-as-SSID branch
        // below.
        if (d.radio == "BLE") {
            // A negative manufacturer ID means none was seen, so the company lookup is skipped.
            if (d.manufacturerId >= 0) {
                // Shown as four upper-case hex digits, e.g. an ID of 0x4C appears as "0x004C".
                byCompany[d.manufacturerId]?.forEach { out += SigMatch(it, "0x%04X".format(d.manufacturerId)) }
            }
            // uuid16s() returns a set, so a UUID listed twice in the text yields one match per
            // signature.
            for (u in uuid16s(d.serviceUuids)) {
                // A value may map to several signatures if more than one entry shares its hex;
                // each one is added.
                byUuid[u]?.forEach { out += SigMatch(it, "0x%04X".format(u)) }
                // Reported-only (Raven) UUIDs: not in the Bluetooth SIG's published assignments.
                byReportedUuid[u]?.forEach { out += SigMatch(it, "0x%04X".format(u)) }
            }
            // 128-bit service UUID matches (the reported Flock accessory service).
            for (u in uuid128s(d.serviceUuids)) {
                // The evidence shown is the lowercase UUID text itself, not a 0x form.
                uuid128s[u]?.forEach { out += SigMatch(it, u) }
            }
            // Tracker protocol frames already identified by the scanner.
            if (d.tracker.startsWith("Apple Find My")) out += SigMatch(one("apple-findmy"), "0x004C type 0x12")
            // Same label-prefix test for the Google network frame; a label could meet both tests
            // and add both matches.
            if (d.tracker.startsWith("Google Find My")) out += SigMatch(one("google-fmdn"), "0xFEAA frame 0x40/0x41")
            // dult-fcb2 is also a BLE_UUID entry, so the UUID loop may have matched it already;
            // this check, which must run after that loop, keeps it from being added twice.
            if (d.tracker.startsWith("DULT") && out.none { it.sig.id == "dult-fcb2" })
                out += SigMatch(one("dult-fcb2"), "0xFCB2 service data")
            // Known device names the manufacturer broadcasts (e.g. a camera's external-battery "Penguin-…").
            if (d.name.isNotEmpty()) {
                // containsMatchIn finds the pattern anywhere, but the patterns here begin with ^,
                // so in practice they must match at the start of the name.
                bleNames.forEach { s ->
                    if (s.regex!!.containsMatchIn(d.name)) out += SigMatch(s, "“${d.name}”")
                }
            }
        } else if (d.name.isNotEmpty()) {
            // For non-BLE devices the name is taken as an SSID and must match the whole pattern,
            // so "Flock-1A2B3C" matches "^Flock(-[0-9A-F]{6})?$" while "Flock-1A2B3C-x" does not.
            ssids.forEach { s -> if (s.regex!!.matches(d.name)) out += SigMatch(s, "“${d.name}”") }
        }
        // ASTM F3411 broadcast Remote ID: a valid Open Drone ID message says a drone (or a
        // broadcast module) is present.
        RemoteId.decode(d.rid)?.let { r ->
            out += SigMatch(one(if (r.transport == "WIFI") "rid-wifi" else "rid-ble"), r.summary())
        }
        // IEEE MAC block of the unrandomized advertiser, which resolves to the registered owner.
        // Gated on !randomized so a random address can never be (mis)attributed, and shown as the
        // "MAC prefix (registered owner)" fact rather than a device identification.
        if (!d.randomized && d.vendor.isNotEmpty()) {
            // A vendor text that names no catalogued assignee gives a null lookup and adds
            // nothing.
            byOui[d.vendor.trim().lowercase()]?.forEach { s ->
                val prefix = d.ouiPrefix.chunked(2).joinToString(":")
                // The prefix is written in pairs, e.g. an ouiPrefix of "0A1B2C" shows as
                // "0A:1B:2C", followed by the vendor in parentheses.
                out += SigMatch(s, "$prefix (${d.vendor})")
            }
        }
        // Possibly empty; verdict() turns an empty list into null.
        return out
    }

    /**
     * Returns null when the device matched nothing.
     */
    fun classify(d: DeviceEntity): Verdict? = verdict(matches(d))

    /**
     * The detection card. A detected match states "Detected", otherwise "Possible". The verdict
     * names the best-matching family (highest rank, then most matches) and the other families
     * also seen.
     */
    fun verdict(all: List<SigMatch>): Verdict? {
        // No evidence means no card, so callers must handle null.
        if (all.isEmpty()) return null
        // Matches are grouped by family so the families compete as wholes, not match by match.
        val byFam = all.groupBy { it.sig.family }
        // Compares first by the best rank inside each family, then by its raw match count.
        // Example: BODYCAM with axon-cid and axon-fe6b (rank 2 each) beats DRONE with dji-oui
        // (rank 1). When both keys tie, maxWith keeps the family met first.
        val (fam, best) = byFam.entries.maxWith(
            compareBy<Map.Entry<Family, List<SigMatch>>> { e -> e.value.maxOf { rankOf(it) } }
                .thenBy { e -> e.value.size })
        // The sort is stable, so matches of equal rank keep their order from matches().
        val top = best.sortedByDescending { rankOf(it) }
        val strong = top.first()
        val rank = rankOf(strong)
        // Counts distinct signature ids, so a signature matched twice counts as one clue; in the
        // example above this gives 2.
        val signals = top.distinctBy { it.sig.id }.size
        // Rank 2 or 3 comes only from a DETECTED signature, so the card says Detected only when
        // the winning family holds at least one.
        val definite = rank >= 2
        // Ranks 3 and 2 both produce the same "Detected:" headline; the difference shows only in
        // the second line.
        val line1 = when {
            rank == 3 -> "Detected: ${strong.sig.what}"
            definite -> "Detected: ${strong.sig.what}"
            else -> "Possible: ${strong.sig.what}"
        }
        // Tracing the example: rank 2 with 2 clues gives "Family guess: <label> (possible, 2
        // clues) — the ID proves the maker / protocol, not the product".
        val line2 = when {
            rank == 3 -> "Family: ${fam.label} (detected)"
            // The clue count is added only when more than one distinct signature matched; a single
            // clue prints "(possible)".
            rank == 2 -> "Family guess: ${fam.label} (possible" + (if (signals > 1) ", $signals clues" else "") + ") — the ID proves the maker / protocol, not the product"
            else -> "Family guess: ${fam.label} (possible" + (if (signals > 1) ", $signals clues" else "") + ")"
        }
        // Level mirrors the definite flag, the boolean marks a family-level match, and the last
        // argument lists the losing families in their first-seen order; in the example it is
        // DRONE.
        return Verdict(fam, if (definite) Level.DETECTED else Level.POSSIBLE, rank == 3, line1, line2, top, byFam.keys.filter { it != fam })
    }

    // 3 = detected family-level match, 2 = detected maker-level match, 1 = possible.
    private fun rankOf(m: SigMatch): Int = when {
        // Checked first, so a signature flagged possibleOnly ranks 1 even if its level is
        // DETECTED.
        m.sig.possibleOnly -> 1
        // A detected entry with Scope.FAMILY identifies the device family itself, e.g. tile-cid or
        // rid-ble, and outranks every maker-level match.
        m.sig.level == Level.DETECTED && m.sig.scope == Scope.FAMILY -> 3
        // A detected entry with Scope.SOURCE, such as meta-cid, proves only the maker or protocol,
        // so it ranks 2.
        m.sig.level == Level.DETECTED -> 2
        else -> 1
    }
}
