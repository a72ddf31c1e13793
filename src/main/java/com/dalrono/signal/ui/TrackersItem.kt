/*
 * Lazy-list item for trackers moving with the user: a header counting the follow snapshot's
 * following entries, then FollowIntelBlock given the device lookup map and the select callback.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalrono.signal.intel.FollowSnapshot
import com.dalrono.signal.scan.DeviceView

internal class TrackersItem(
    private val follow: FollowSnapshot,
    private val byKey: Map<String, DeviceView>,
    private val actions: IntelActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section("TRACKERS MOVING WITH YOU (${follow.following.size})")
        FollowIntelBlock(follow, byKey, actions.onSelect)
    }
}
