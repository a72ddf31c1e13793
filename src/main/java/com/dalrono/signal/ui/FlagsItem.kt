/*
 * Lazy-list item that renders the FLAGS section header, counting devices that carry a flag list,
 * not the flags themselves.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalrono.signal.intel.DeviceFlag
import com.dalrono.signal.scan.DeviceView

import kotlin.Pair

internal class FlagsItem(
    private val flagged: List<Pair<DeviceView, List<DeviceFlag>>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section("FLAGS (${flagged.size})")
    }
}
