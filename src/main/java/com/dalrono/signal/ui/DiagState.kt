/*
 * Bundles one diagnostics snapshot: scan health, permission/granted pairs, radio and location
 * switches, OUI table details, build info and counters.
 */
package com.dalrono.signal.ui

import com.dalrono.signal.scan.Health

data class DiagState(
    val health: Health, val perms: List<Pair<String, Boolean>>, val locationOn: Boolean,
    val wifiOn: Boolean, val btOn: Boolean?, val throttleEnabled: Boolean?,
    val ouiHeader: String, val ouiSize: Int, val buildId: String, val platform: String,
    val logged: Int, val rules: Int
)
