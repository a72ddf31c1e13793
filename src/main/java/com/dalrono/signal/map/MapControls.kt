package com.dalrono.signal.map

/** The right-side button column's layout rules, as pure functions of its height:
 *  how many buttons fit, whether zoom is inline, and whether the column splits
 *  in two. */
object MapControls {
    /** Height reserved for the pinned buttons. */
    const val PINNED_DP = 150f
    /** Height of one button step. */
    const val BTN_STEP_DP = 50f

    /** Below twice the pinned height the column splits in two. */
    fun twoColumns(columnHeightDp: Float) = columnHeightDp < PINNED_DP * 2

    /** Tall enough to show the zoom buttons inline. */
    fun zoomInline(columnHeightDp: Float) = columnHeightDp >= 8 * BTN_STEP_DP

    /** The buttons shown, in order; the last three are always present. */
    fun visible(columnHeightDp: Float): List<String> =
        if (twoColumns(columnHeightDp)) listOf("Search", "Layers", "More", "Scanner feeds", "Ahead", "Follow")
        else {
            // At 400 dp or more, zoom is inline and the core list grows to five buttons.
            val core = if (zoomInline(columnHeightDp)) listOf("Search", "Layers", "Zoom in", "Zoom out", "Show all")
                       else listOf("Search", "Layers", "More")
            // The +6 lets a height a little short of a full step still fit. At 344 dp, (344 - 150
            // + 6) / 50 = 4 slots.
            val slots = ((columnHeightDp - PINNED_DP + 6) / BTN_STEP_DP).toInt().coerceAtLeast(0)
            core.take(slots) + listOf("Scanner feeds", "Ahead", "Follow")
        }
}
