package com.dalrono.signal.ui

import com.dalrono.signal.scan.DeviceView

/** Watched devices: [live] = seen on the air recently; [stale] = seen before but quiet this session;
 *  [missing] = names of watched devices not in this session's scan. */
data class FollowStatus(val live: List<DeviceView>, val stale: List<DeviceView>, val missing: List<String>)
