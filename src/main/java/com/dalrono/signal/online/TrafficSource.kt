/*
 * Names each traffic source as an enum constant carrying a display label and an attribution
 * string. TrafficRepo keys its per-source status map by these constants and filters the previous
 * state's items by them, so a source's kept items and its status are always looked up under the
 * same constant. Several constants share identical attribution text, so the attribution alone does
 * not identify a source.
 */
package com.dalrono.signal.online

/** Traffic data sources with their display label and attribution text. */
enum class TrafficSource(val label: String, val attribution: String) {
    /**
     * TrafficRepo fetches CHP as one global feed, re-fetched only once chpMinAgeMs has passed
     * since the last attempt, not per district.
     */
    CHP("CHP incidents",
        "California Highway Patrol (media.chp.ca.gov public incident feed)"),
    /**
     * LANES, CHAINS and SIGNS are fetched once per visible Caltrans district; LANES is the only
     * one whose items are dropped once their end time has passed.
     */
    LANES("Caltrans lane closures", "Caltrans CWWP2 Lane Closure System"),
    CHAINS("Caltrans chain controls", "Caltrans CWWP2 Chain Controls"),
    SIGNS("Caltrans message signs", "Caltrans CWWP2 Changeable Message Signs"),
    /**
     * The three ODOT data constants repeat the same attribution string word for word, so a change
     * to one should be copied to the others.
     */
    OR_INCIDENTS("ODOT incidents",
        "Oregon DOT TripCheck Data API (api.odot.state.or.us). Data courtesy of ODOT / " +
            "TripCheck.com. EzRadar is not affiliated with or endorsed by ODOT or TripCheck."),
    OR_ROAD("ODOT road & weather",
        "Oregon DOT TripCheck Data API (api.odot.state.or.us). Data courtesy of ODOT / " +
            "TripCheck.com. EzRadar is not affiliated with or endorsed by ODOT or TripCheck."),
    OR_WZ("ODOT work zones",
        "Oregon DOT TripCheck Data API (api.odot.state.or.us). Data courtesy of ODOT / " +
            "TripCheck.com. EzRadar is not affiliated with or endorsed by ODOT or TripCheck."),
    /**
     * Camera constants use their own attribution wording, separate from the data feeds of the same
     * agency.
     */
    OR_CAMS("ODOT cameras",
        "Camera courtesy of ODOT (TripCheck.com). EzRadar is not affiliated with or endorsed by ODOT or TripCheck."),
    WA_WZ("WSDOT work zones", "Washington State DOT WZDx work-zone feed (wzdx.wsdot.wa.gov), CC0 public domain"),
    ID_WZ("Idaho 511 work zones", "Idaho Transportation Department · 511 Idaho WZDx work-zone feed (511.idaho.gov/api/wzdx)"),
    CT_EVENTS("CTroads events",
        "CTDOT CTroads API (ctroads.org). Data courtesy of CTDOT / CTroads. " +
            "EzRadar is not affiliated with or endorsed by CTDOT or CTroads."),
    CT_CAMS("CTroads cameras",
        "Camera courtesy of CTDOT / CTroads (ctroads.org). " +
            "EzRadar is not affiliated with or endorsed by CTDOT or CTroads."),
    NY_EVENTS("511NY events",
        "NYSDOT 511NY. Data courtesy of 511NY / NYSDOT. powered by 511NY (511ny.org). " +
            "EzRadar is not affiliated with or endorsed by NYSDOT or 511NY."),
    NY_CAMS("511NY cameras",
        "Camera courtesy of NYSDOT / 511NY (511ny.org). " +
            "EzRadar is not affiliated with or endorsed by NYSDOT or 511NY."),
    MN_WZ("MnDOT work zones",
        "Minnesota DOT WZDx work-zone feed (mn.carsprogram.org/carsapi_v1/api/wzdx), " +
            "CC0 public domain. EzRadar is not affiliated with or endorsed by MnDOT or 511MN."),
    MN_INCIDENTS("MnDOT RTMC incidents",
        "Minnesota DOT RTMC / IRIS public incident file (data.dot.state.mn.us/iris_xml). " +
            "Data courtesy of MnDOT. EzRadar is not affiliated with or endorsed by MnDOT or 511MN."),
    MN_CAMS("MnDOT cameras",
        "Camera courtesy of MnDOT (IRIS public camera list; stills from video.dot.state.mn.us). " +
            "EzRadar is not affiliated with or endorsed by MnDOT or 511MN."),
}
