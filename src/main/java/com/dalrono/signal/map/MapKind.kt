package com.dalrono.signal.map

/** Feature classes shared by the renderer and the label pass. */
object MapKind {
    // Roads.
    const val MOTORWAY = 1; const val TRUNK = 2; const val PRIMARY = 3
    const val SECONDARY = 4; const val TERTIARY = 5
    /** Coastline. */
    const val COAST = 10
    /** Scale threshold between overview and detail. */
    const val LOD_SPLIT = 9.0
    // Level-of-detail classes.
    const val LOD_ALL = 0      // visible at every zoom
    /**
     * LOD_SPLIT is the scale that separates overview from detail.
     */
    const val LOD_OVERVIEW = 1 // a zoomed-out overview only
    const val LOD_DETAIL = 2   // detail zoom only

    // Area kinds.
    const val AREA_LA = 1; const val AREA_CITY = 2
    /**
     * Area codes reuse the values of road and place codes, so a kind means something only
     * alongside its feature type.
     */
    const val AREA_COUNTY = 3; const val AREA_STATE = 4

    // Place-name tiers.
    const val PLACE_CITY = 1; const val PLACE_TOWN = 2
    const val PLACE_SUBURB = 3; const val PLACE_NEIGHBOURHOOD = 4
    const val PLACE_VILLAGE = 5; const val PLACE_HAMLET = 6
}
