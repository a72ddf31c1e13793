package com.dalrono.signal.map

import com.dalrono.signal.online.KeyStatus

/** Key status for each state's provider. */
data class StateKeyStatus(
    val oregon: KeyStatus = KeyStatus(),
    val ct: KeyStatus = KeyStatus(),
    val ny: KeyStatus = KeyStatus(),
)
