package com.dalrono.signal.ui

import com.dalrono.signal.intel.FollowSnapshot

/** Follow-this-phone state, grouped into one object. */
data class FollowUi(
    val snap: FollowSnapshot = FollowSnapshot(),
    val safe: Set<String> = emptySet(),
)
