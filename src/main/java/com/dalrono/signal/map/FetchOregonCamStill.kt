package com.dalrono.signal.map

import com.dalrono.signal.online.NetResult
import com.dalrono.signal.online.Online
import com.dalrono.signal.online.Purpose

/**
 * Fetches a single Oregon camera still through the shared online client,
 * with a 15 second timeout.
 */
internal suspend fun oregonCamStillRequest(url: String, purpose: Purpose): NetResult =
  Online.client.fetch(url, purpose = purpose, timeoutMs = 15_000)
