/*
 * Draws a scrollable diagnostics page from one DiagState snapshot and a caller-supplied timestamp
 * `now`. Rows are grouped into four SectionCards, and each row is a KV label and value, sometimes
 * with a colour. The colour comes from the state: green when a check passes, amber for a warning,
 * red for a hard failure. The only state held here is the scroll position, so relative times
 * update only when the caller recomposes with a new `now`.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DiagScreen(s: DiagState, now: Long) {
    val h = s.health
    val ok = Tac.green
    val bad = Tac.red
    val warn = Tac.amber
    // Keeps null separate from false, so an unknown value shows "n/a" rather than "no".
    fun yn(b: Boolean?): String = when (b) {
        true -> "yes"; false -> "no"; null -> "n/a"
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionCard("Scan health") {
            KV(
                "Service",
                if (h.serviceRunning) "RUNNING since ${clock(h.serviceStartedAt)}" else "STOPPED",
                if (h.serviceRunning) ok else warn
            )
            KV("App in foreground", yn(h.appForeground))
            KV("Last Wi-Fi request", "${clock(h.lastWifiRequestAt)} (${ago(h.lastWifiRequestAt, now)})")
            KV(
                "Request accepted",
                when (h.lastWifiRequestOk) {
                    // Null means no request has been recorded. The row turns amber only on an
                    // explicit false.
                    true -> "yes"; false -> "NO (throttled/failed)"; null -> "—"
                },
                if (h.lastWifiRequestOk == false) warn else Tac.text
            )
            // Counts request timestamps younger than 120,000 ms. For example, with now=300000 and
            // entries 150000 and 250000 the count is 1, because 150000 is 150 s old. The "/ 4" in
            // the text is fixed.
            val recent = h.wifiRequests.count { now - it < 120_000L }
            KV("Throttle window", "$recent / 4 scans in last 2 min")
            KV(
                "Next Wi-Fi scan",
                if (h.nextWifiScanAt != 0L) {
                    if (h.nextWifiScanAt <= now) "now" else "in ${(h.nextWifiScanAt - now) / 1000}s"
                } else "—"
            )
            KV("Rejected requests", "${h.wifiThrottledCount}", if (h.wifiThrottledCount > 0) warn else Tac.text)
            KV("OS throttling on", yn(s.throttleEnabled))
            KV("Last Wi-Fi results", "${clock(h.lastWifiResultsAt)} (${ago(h.lastWifiResultsAt, now)})")
            KV("Results / fresh", "${h.lastWifiResultCount} / ${h.lastWifiFreshCount}")
            KV("Broadcast updated", yn(h.lastWifiUpdated))
            KV("Result broadcasts", "${h.wifiBroadcasts}")
            // The error code is appended only when it is nonzero. The value is green only while
            // bleState starts with "scanning".
            KV(
                "BLE", h.bleState + if (h.bleError != 0) " (err ${h.bleError})" else "",
                if (h.bleState.startsWith("scanning")) ok else warn
            )
            KV("Last BLE packet", "${clock(h.lastBleAt)} (${ago(h.lastBleAt, now)})")
            KV("BLE callbacks", "${h.bleCallbacks}")
            KV("Alerts fired", "${h.alertsFired}")
            // The row is left out entirely while lastAlert is empty.
            if (h.lastAlert.isNotEmpty()) KV("Last alert", h.lastAlert)
            KV("Last DB flush", clock(h.lastFlushAt))
        }

        SectionCard("Radios & settings") {
            KV(
                "Location services",
                if (s.locationOn) "ON" else "OFF — Wi-Fi results will be empty",
                if (s.locationOn) ok else bad
            )
            KV("Wi-Fi enabled", yn(s.wifiOn), if (s.wifiOn) ok else warn)
            // btOn is compared with true, so a null value (shown as "n/a") gets the same amber as
            // false.
            KV("Bluetooth enabled", yn(s.btOn), if (s.btOn == true) ok else warn)
        }

        SectionCard("Permissions") {
            // Builds one row per name/granted pair, in the order perms iterates.
            s.perms.forEach { (name, granted) ->
                KV(name, if (granted) "granted" else "DENIED", if (granted) ok else bad)
            }
        }

        SectionCard("Build") {
            KV("Build ID", s.buildId)
            KV("Platform", s.platform)
            KV("OUI data", "${s.ouiSize} prefixes · ${s.ouiHeader}")
            KV("Logged devices", "${s.logged}")
            KV("Rules", "${s.rules}")
        }
        Spacer(Modifier.height(16.dp))
    }
}
