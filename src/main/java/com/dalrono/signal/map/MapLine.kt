package com.dalrono.signal.map

class MapLine(
    val kind: Int,
    val name: String,
    val pts: DoubleArray,
    val box: WorldBox,
    /** 0 = always; 1 = only below zoom 9; other values = only at zoom 9 and above. */
    val lod: Int = MapKind.LOD_ALL,
) {
    /**
     * Zoom 9.0 counts as high zoom: lod 1 hides there, other nonzero values show.
     */
    fun lodVisible(zoom: Double): Boolean = lod == MapKind.LOD_ALL || (lod == MapKind.LOD_OVERVIEW) == (zoom < MapKind.LOD_SPLIT)
}
