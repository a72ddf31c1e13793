/*
 * Builds the top bar's six actions from state passed in at construction. Scan start and stop read
 * the last Health snapshot. Quick record asks RecQuick.onTap for a decision, then either starts
 * recording or opens Safety.
 */
package com.dalrono.signal.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.dalrono.signal.alerts.AlertRun
import com.dalrono.signal.rec.RecDefaults
import com.dalrono.signal.rec.RecPhase
import com.dalrono.signal.rec.RecQuick
import com.dalrono.signal.rec.RecUi
import com.dalrono.signal.rec.RecorderBus
import com.dalrono.signal.scan.Health
import com.dalrono.signal.scan.ScanService

/**
 * The top bar: ▶/■ starts and stops observing, quick record, Safety (lock and PIN live there),
 * sound, camera alerts and Intel. The overlay buttons close their overlay when it is already open.
 */
internal class RootTopBar(
    private val overlay: MutableState<Overlay>,
    private val showIntel: Boolean,
    private val showAlerts: Boolean,
    private val recDefaults: RecDefaults?,
    private val rec: State<RecUi>,
    private val ctx: Context,
    private val activity: MainActivity,
    private val safetyNotice: MutableState<String>,
    private val recSetup: MutableState<Boolean>,
    private val sound: State<Boolean>,
    private val alertRun: State<AlertRun>,
    private val quickPending: MutableState<Boolean>,
    private val lockAfterRec: MutableState<Boolean>,
    private val lockAfterPending: MutableState<Boolean>,
    private val pinMode: MutableState<PinMode?>,
    private val health: State<Health>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The icon and the click action both read this one snapshot, so a tap acts on the last
        // reported service state.
        val running = health.value.serviceRunning
        TopAppBar(
            title = {
                // One line, cut short where the six actions leave too little room, never wrapped.
                Text("EZRADAR", color = Tac.green, fontFamily = Tac.mono, fontWeight = FontWeight.Bold,
                    fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Tac.panel),
            actions = {
                IconButton(onClick = { if (running) ScanService.stop(ctx) else ScanService.start(ctx) }) {
                    Icon(if (running) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = if (running) "Stop scanning" else "Start scanning",
                        tint = if (running) Tac.red else Tac.green)
                }
                IconButton(onClick = { quickRecord() }) {
                    Icon(Icons.Filled.Mic, contentDescription = "Quick record",
                        tint = if (rec.value.phase == RecPhase.IDLE) Tac.gray else Tac.red)
                }
                IconButton(onClick = { overlay.value = if (overlay.value == Overlay.SAFETY) Overlay.NONE else Overlay.SAFETY }) {
                    // Safety toggles by reading overlay.value. Alerts and Intel toggle by reading
                    // the showAlerts and showIntel flags given to this bar.
                    Icon(Icons.Filled.Shield, contentDescription = "Safety", tint = Tac.gray)
                }
                IconButton(onClick = { activity.engine.setSound(!sound.value) }) { SoundIcon(sound) }
                IconButton(onClick = { overlay.value = if (showAlerts) Overlay.NONE else Overlay.ALERTS }) { AlertIcon(alertRun) }
                IconButton(onClick = { overlay.value = if (showIntel) Overlay.NONE else Overlay.INTEL }) { IntelIcon(showIntel) }
            },
        )
    }

    /** Starts a recording on this tap, or opens Safety for set-up or with the reason it can't. */
    private fun quickRecord() {
        // The decision depends on the defaults, the recorder phase, mic and camera permission,
        // camera hardware and free storage. The when covers three outcomes. Setup opens Safety
        // with recSetup on. ShowSafety opens Safety with the decision's reason placed in
        // safetyNotice.
        when (val d = RecQuick.onTap(
            d = recDefaults,
            phase = rec.value.phase,
            hasMic = Perms.granted(ctx, Manifest.permission.RECORD_AUDIO),
            hasCameraPerm = Perms.granted(ctx, Manifest.permission.CAMERA),
            hasCameraHw = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
            freeBytes = RecorderBus.freeBytes(ctx),
        )) {
            is RecQuick.Decision.Start -> {
                // quickPending is set before beginRecording is called, so it is already true when
                // recording starts.
                quickPending.value = true
                // Passes both lock-after states along with the chosen kind, so the lock-after
                // choice follows the recording.
                MainActivity.beginRecording(ctx, activity, lockAfterRec, lockAfterPending, d.kind)
            }
            is RecQuick.Decision.Setup -> { overlay.value = Overlay.SAFETY; recSetup.value = true }
            is RecQuick.Decision.ShowSafety -> { overlay.value = Overlay.SAFETY; safetyNotice.value = d.reason }
        }
    }
}
