package com.dalrono.signal.map

class MapLine(
    val kind: Int,
    val name: String,
    val pts: DoubleArray,
    val box: WorldBox,
    /** 0 = always; 1 = only below zoom 9; other values = only at zoom 9 and above. */
    val lod: Int = 0,
) {
    /**
     * Zoom 9.0 counts as high zoom: lod 1 hides there, other nonzero values show.
     */
    fun lodVisible(zoom: Double): Boolean = lod == 0 || (lod == 1) == (zoom < 9.0)
}
