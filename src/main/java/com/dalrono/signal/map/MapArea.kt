package com.dalrono.signal.map

/** A named land area.
 *  @property kind one of the MapKind AREA_* values. */
class MapArea(
    val kind: Int,
    val name: String,
    val rings: List<DoubleArray>,
    /** Bounding box of the area. */
    val box: WorldBox,
)
