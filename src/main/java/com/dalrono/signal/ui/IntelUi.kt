package com.dalrono.signal.ui

import com.dalrono.signal.intel.DeviceFlag

/** Investigation panel state: on-the-spot flags + my-device baseline. */
data class IntelUi(
    val flags: Map<String, List<DeviceFlag>> = emptyMap(),
    val mine: Set<String> = emptySet(),
)
