/*
 * Draws one device row of a lazy list, looking the device up by index and placing a dimmed divider
 * beneath it.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.ScanAlerts

import kotlin.Pair

internal class DeviceRowItem(
    private val items: List<Pair<DeviceView, *>>,
    private val now: Long,
    private val actions: IntelActions,
    private val alerts: ScanAlerts,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Index must be within items; only the device half of the pair is read, so any second type
        // fits.
        val v = items[i].first
        DeviceRow(v, now, { actions.onSelect(v) }, alerts = alerts)
        HorizontalDivider(color = Tac.grid.copy(alpha = 0.5f))
    }
}
