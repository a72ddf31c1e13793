package com.dalrono.signal.map

import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.ranges.coerceIn

data class Viewport(
    val cx: Double,       // world x at screen center
    val cy: Double,
    val zoom: Double,     // continuous web-zoom; world px per geo-unit scale = 256 * 2^zoom * density
    val w: Float,
    val h: Float,
    val density: Float = 1f
) {
    /** World pixels per geo-unit. */
    val scale: Double get() = density * 256.0 * 2.0.pow(zoom)

    /**
     * At zoom 0 and density 1 the scale is 256; a point 0.1 units right of center on a 400 px wide
     * view lands at 25.6 + 200 = 225.6.
     */
    fun toScreenX(x: Double): Float = (((x - cx) * scale) + w / 2).toFloat()
    fun toScreenY(y: Double): Float = (((y - cy) * scale) + h / 2).toFloat()
    fun toWorldX(sx: Float): Double = cx + (sx - w / 2) / scale
    fun toWorldY(sy: Float): Double = cy + (sy - h / 2) / scale

    /**
     * A positive drag moves content right, so the center moves left: at scale 1000, a 50 px drag
     * lowers cx by 0.05.
     */
    fun pan(dxPx: Float, dyPx: Float): Viewport =
        copy(cx = cx - dxPx / scale, cy = cy - dyPx / scale)

    /** Continuous zoom about a screen focal point. The world point under (fx,fy) stays fixed,
     *  which is exactly the standard two-finger pinch anchor. The new zoom is clamped to
     *  [minZoom, maxZoom]. */
    fun zoomAbout(
        factor: Float,
        fx: Float,
        fy: Float,
        minZoom: Double = MIN_ZOOM,
        maxZoom: Double = MAX_ZOOM
    ): Viewport {
        // Log base 2 of the factor: 2 adds one level and 0.5 removes one. The factor must be
        // positive.
        val nz = (zoom + ln(factor.toDouble()) / ln(2.0)).coerceIn(minZoom, maxZoom)
        val wx = toWorldX(fx)
        val wy = toWorldY(fy)
        // The focal world point, taken at the old scale, is placed back under (fx, fy) at the new
        // scale ns.
        val ns = density * 256.0 * 2.0.pow(nz)
        return copy(cx = wx - (fx - w / 2) / ns, cy = wy - (fy - h / 2) / ns, zoom = nz)
    }

    /**
     * Only the center is kept inside b; the view edges may still extend past it.
     */
    fun clampTo(b: WorldBox): Viewport =
        copy(cx = cx.coerceIn(b.x0, b.x1), cy = cy.coerceIn(b.y0, b.y1))

    /** World box currently on screen, with a margin in pixels. */
    fun visible(margin: Float = 0f): WorldBox {
        // Screen and world y both grow downward, so y0 is the top edge and the box comes out
        // ordered.
        val x0 = toWorldX(-margin)
        val y0 = toWorldY(-margin)
        val x1 = toWorldX(w + margin)
        val y1 = toWorldY(h + margin)
        return WorldBox(x0, y0, x1, y1)
    }

    companion object {
        const val MAX_ZOOM = 17.5
        const val MIN_ZOOM = 5.0
        const val NATIONAL_MIN_ZOOM = 2.5

        /** The view fitted to the city box. */
        fun cityOverview(w: Float, h: Float, density: Float): Viewport =
            fit(LA_CITY_BOX, w, h, density)

        /** The view fitted to the California box. */
        fun stateOverview(w: Float, h: Float, density: Float): Viewport =
            fit(CA_BOX, w, h, density)

        /** Centers on b and picks the largest zoom that shows all of it,
         *  clamped to [minZoom, MAX_ZOOM]. */
        fun fit(
            b: WorldBox,
            w: Float,
            h: Float,
            density: Float,
            minZoom: Double = MIN_ZOOM
        ): Viewport {
            val vp = Viewport((b.x0 + b.x1) / 2, (b.y0 + b.y1) / 2, 0.0, w, h, density)
            // Uses the smaller axis zoom so both sides fit. A 0.01-wide box on 1080 px at density
            // 1 gives log2(1080 / 2.56) ≈ 8.72. A zero-size side gives infinity, which is clamped
            // to MAX_ZOOM.
            val z = min(
                ln(w / ((b.x1 - b.x0) * 256.0 * density)) / ln(2.0),
                ln(h / ((b.y1 - b.y0) * 256.0 * density)) / ln(2.0)
            ).coerceIn(minZoom, MAX_ZOOM)
            return vp.copy(zoom = z)
        }
    }
}
