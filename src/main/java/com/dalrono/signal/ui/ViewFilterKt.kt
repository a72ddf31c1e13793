@file:JvmName("ViewFilterKt")

package com.dalrono.signal.ui

import com.dalrono.signal.scan.AlertPolicy
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.ScanAlerts

/** Devices passing the filter. */
fun applyFilter(devices: List<DeviceView>, f: ViewFilter, follow: Set<String>): List<DeviceView> =
    devices.filter { f.matches(it, follow) }

/**
 * Channel strip contents honoring the full band set:
 * (channel, frequency of its first device, device count), ordered by band, then channel.
 */
fun channelCounts(devices: List<DeviceView>, bands: Set<WifiBand>): List<Triple<Int, Int, Int>> =
    devices.filter {
        // Channel 0 or below means no channel and is left out. Only the band set narrows here, not
        // the chosen channel.
        it.isWifi && it.d.channel > 0 && (bands.isEmpty() || WifiBand.of(it.d.frequency) in bands)
    }
        .groupBy { WifiBand.of(it.d.frequency) to it.d.channel }
        .map { (key, list) -> Triple(key.second, list.first().d.frequency, list.size) }
        .sortedWith(compareBy({ WifiBand.of(it.second).ordinal }, { it.first }))

/**
 * Splits followed keys into live devices (strongest first), known but not
 * live devices (most recently seen first) and keys with no device row (sorted).
 */
fun followStatus(
    follow: Set<String>,
    devices: List<DeviceView>,
    now: Long,
    alerts: ScanAlerts = ScanAlerts(),
): FollowStatus {
    // With duplicate keys, the last device wins.
    val byKey = devices.associateBy { it.d.key }
    val resolved = follow.mapNotNull { byKey[it] }
    return FollowStatus(
        resolved.filter { AlertPolicy.isLive(it, now, alerts) }
            .sortedByDescending { it.d.lastRssi },
        resolved.filter { !AlertPolicy.isLive(it, now, alerts) }
            .sortedByDescending { it.d.lastSeen },
        follow.filter { it !in byKey }.sorted(),
    )
}

/** The display title ladder: nickname → name → "(hidden SSID)" / "(no name)". */
fun DeviceView.title(): String = nickname.ifEmpty { d.name.ifEmpty { if (isWifi) "(hidden SSID)" else "(no name)" } }
