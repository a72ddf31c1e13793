package com.dalrono.signal.ui

import com.dalrono.signal.data.RuleEntity

/**
 * Device actions and follow flags, bundled into one parameter. Every callback defaults
 * to a no-op.
 */
class DeviceActions(
    val onRule: (RuleEntity) -> Unit = {},
    val onNickname: (String) -> Unit = {},
    val onFollowToggle: () -> Unit = {},
    val onSolo: () -> Unit = {},
    val onIsolateBand: () -> Unit = {},
    val onIsolateChannel: () -> Unit = {},
    val onWindow: (Long) -> Unit = {},
    val onMine: (Boolean) -> Unit = {},
    val onFollowSafe: (Boolean) -> Unit = {},
)
