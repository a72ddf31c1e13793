/*
 * Lazy-list item that renders a DETECTED section header whose count is the number of device and
 * verdict pairs passed in.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalrono.signal.intel.Verdict
import com.dalrono.signal.scan.DeviceView

import kotlin.Pair

internal class DetectedItem(
    private val det: List<Pair<DeviceView, Verdict>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section("DETECTED (${det.size})")
    }
}
