package com.dalrono.signal.map

// Camera policy for centered follow-me. The viewport is re-centered only in the
// CENTERED mode and only to a live or approximate, in-coverage fix; a user pan
// while centered flips to PANNED.
object FollowCam {

    /**
     * The viewport to center on [ui]'s fix, or null to leave the viewport as-is.
     * The result is clamped to the basemap box.
     */
    fun center(v: Viewport, ui: LocUi, mode: FollowMode): Viewport? {
        val f = ui.fix ?: return null
        if (mode != FollowMode.CENTERED) return null
        // Any other status leaves the view where the user left it instead of moving to an
        // unreliable fix.
        if (ui.status != LocStatus.LIVE && ui.status != LocStatus.APPROXIMATE) return null
        // Out-of-coverage fixes are skipped, not clamped, so the camera never jumps to the box
        // edge.
        if (!Coverage.contains(f.lat, f.lon)) return null
        return v.copy(Mercator.x(f.lon), Mercator.y(f.lat)).clampTo(BASEMAP_BOX)
    }

    /** A user pan while centered flips to PANNED. Otherwise unchanged. */
    fun onUserPan(mode: FollowMode): FollowMode =
        if (mode == FollowMode.CENTERED) FollowMode.PANNED else mode
}
