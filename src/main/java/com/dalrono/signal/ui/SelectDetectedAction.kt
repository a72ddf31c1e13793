/*
 * Zero-argument callback that selects one captured device through the shared intel actions.
 */
package com.dalrono.signal.ui

import com.dalrono.signal.scan.DeviceView

internal class SelectDetectedAction(
    private val actions: IntelActions,
    private val d: DeviceView,
) : () -> Unit {
    override fun invoke() {
        actions.onSelect(d)
    }
}
