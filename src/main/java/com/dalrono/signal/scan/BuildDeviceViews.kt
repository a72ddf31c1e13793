package com.dalrono.signal.scan

import com.dalrono.signal.data.DeviceEntity
import com.dalrono.signal.data.RuleEntity

/**
 * Pairs each device with its rule decision and nickname (empty when it has none).
 */
internal fun buildDeviceViews(
    devices: Map<String, DeviceEntity>,
    rules: List<RuleEntity>,
    nicks: Map<String, String>,
): List<DeviceView> = devices.values.map { d ->
    DeviceView(
        d,
        RuleMatcher.decide(rules, d),
        nicks[d.key] ?: "",
    )
}
