/*
 * Filter chips over the device list: matches reads the cached verdict for the view's device and
 * tests its main or also-possible family. TRACKER also matches a non-empty tracker field, so only
 * TRACKER can match a device that has no cached verdict.
 */
package com.dalrono.signal.ui

import com.dalrono.signal.intel.Family
import com.dalrono.signal.intel.Verdict
import com.dalrono.signal.intel.VerdictCache
import com.dalrono.signal.scan.DeviceView

enum class FamilyChip(val label: String) {
    TRACKER("Trackers"),
    FLOCK("Flock radio (possible)"),
    VEHICLE_ROUTER("Vehicle routers");

    fun matches(v: DeviceView): Boolean {
        val verdict = VerdictCache.of(v.d)
        return when (this) {
            TRACKER -> v.d.tracker.isNotEmpty() || verdict.has(Family.TRACKER)
            FLOCK -> verdict.has(Family.FLOCK)
            VEHICLE_ROUTER -> verdict.has(Family.VEHICLE_ROUTER)
        }
    }
    private fun Verdict?.has(f: Family) = this != null && (family == f || alsoPossible.contains(f))
}
