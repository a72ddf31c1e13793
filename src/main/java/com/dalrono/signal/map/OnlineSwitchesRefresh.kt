/*
 * Progress and outcome go into two Compose states owned by the caller: refreshing shows
 * per-district text during the reload and is cleared to null before result gets the one-line
 * summary.
 */
package com.dalrono.signal.map

import com.dalrono.signal.online.Online
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Camera-list refresh started from OnlineSwitches: reloads all districts on the IO dispatcher,
// then clears the progress text and reports the outcome.
internal class OnlineSwitchesRefresh(
    private val cams: com.dalrono.signal.online.CamListStore,
    private val refreshing: androidx.compose.runtime.MutableState<String?>,
    private val result: androidx.compose.runtime.MutableState<String?>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        val report = withContext(Dispatchers.IO) {
            cams.refresh(Online.client) { i -> refreshing.value = "District $i of 12…" }
        }
        refreshing.value = null
        // The district total is a fixed 12, not taken from the report; for example, 10 ok and 2
        // failed gives "Refreshed 10 of 12 districts. Failed: D3: reason; D7: reason".
        result.value = if (report.failed.isEmpty()) {
            "Camera list refreshed: ${report.cameras} cameras from all 12 districts (${pt(System.currentTimeMillis())})."
        } else {
            "Refreshed ${report.ok.size} of 12 districts. Failed: " +
                    report.failed.entries.joinToString("; ") { (d, reason) -> "D$d: $reason" } +
                    " (kept the previous list for those)."
        }
    }
}
