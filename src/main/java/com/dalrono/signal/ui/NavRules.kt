package com.dalrono.signal.ui

/**
 * Overlay is a single value, so at most one overlay is open; every dismissal returns to NONE.
 */
object NavRules {
    /** Bottom-tab switch is always a clean view change. */
    fun onTab(@Suppress("UNUSED_PARAMETER") o: Overlay): Overlay = Overlay.NONE

    /** Back dismisses the open overlay; null = nothing to consume. */
    fun onBack(o: Overlay): Overlay? = if (o != Overlay.NONE) Overlay.NONE else null

    /** Closes the alerts overlay when the start came from its panel. */
    fun onAlertsStarted(o: Overlay, startedFromPanel: Boolean): Overlay =
        if (o == Overlay.ALERTS && startedFromPanel) Overlay.NONE else o

    /** Map is visible only when the Map tab is active and no overlay is open. */
    fun mapVisible(tab: Tab, o: Overlay): Boolean =
        tab == Tab.MAP && o == Overlay.NONE
}
