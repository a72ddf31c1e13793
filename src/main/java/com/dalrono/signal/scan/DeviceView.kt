package com.dalrono.signal.scan

import com.dalrono.signal.data.DeviceEntity

/** A device row evaluated for display: category + alert state. */
data class DeviceView(
    val d: DeviceEntity,
    val decision: Decision,
    /** User-set local nickname. Empty if none. */
    val nickname: String = ""
) {
    /**
     * A matched custom rule overrides the stored category code, whatever that code says.
     */
    val category: Category get() = if (decision.custom != null) Category.CUSTOM else Category.of(d.category)
    val isWifi: Boolean get() = d.radio == "WIFI"
}
