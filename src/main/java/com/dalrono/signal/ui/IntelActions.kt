package com.dalrono.signal.ui

import com.dalrono.signal.scan.DeviceView

/**
 * The Signal-Intel surface's outbound actions, grouped into one object. Each defaults to a no-op.
 */
class IntelActions(
    val onClose: () -> Unit = {},
    val onDebrief: () -> Unit = {},
    val onShareRadar: () -> Unit = {},
    val onRefresh: () -> Unit = {},
    val onBaseline: (Boolean) -> Unit = {},
    val onLocation: (Boolean) -> Unit = {},
    val onRaw: (Boolean) -> Unit = {},
    val onClear: () -> Unit = {},
    val onSelect: (DeviceView) -> Unit = {},
)
