package com.dalrono.signal.map

/** Follow-me mode. PANNED = the user moved the map away from the followed position. */
enum class FollowMode { OFF, CENTERED, PANNED }
