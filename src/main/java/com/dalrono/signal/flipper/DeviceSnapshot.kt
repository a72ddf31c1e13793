/*
 * Bundles the protocol major and minor version with device-info and power entries as key/value
 * pairs.
 */
package com.dalrono.signal.flipper

data class DeviceSnapshot(val protoMajor: Long, val protoMinor: Long, val deviceInfo: List<Pair<String, String>>, val power: List<Pair<String, String>>)
