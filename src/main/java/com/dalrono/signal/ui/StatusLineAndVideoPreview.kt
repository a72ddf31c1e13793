/*
 * Builds the one-line scanner status text from a Health snapshot. It also shows a camera preview
 * whose surface provider is attached to RecorderBus while the composable is on screen and cleared
 * when it leaves.
 */
package com.dalrono.signal.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalrono.signal.rec.RecorderBus
import com.dalrono.signal.scan.Health

/**
 * Returns IDLE when the service is stopped; otherwise, for example, nextWifiScanAt 45_500 ms after
 * now shows "45s" through integer division.
 */
fun statusLine(h: Health, now: Long): String = if (!h.serviceRunning) {
    "IDLE · tap ▶ to start observing"
} else {
    // Wi-Fi scan requests made in the last two minutes
    val used = h.wifiRequests.count { now - it < 2 * 60_000 }
    val fg = if (h.appForeground) "fg 4/2min" else "bg ~1/30min"
    "LIVE · next Wi-Fi scan ${if (h.nextWifiScanAt <= now) "now" else "${(h.nextWifiScanAt - now) / 1000}s"} " +
        "($used/4 used, $fg) · BLE ${h.bleState}"
}

@Composable
fun VideoPreview() {
    // The preview surface is handed to the recorder while this composable is on screen.
    val ctx = LocalContext.current
    // remember keeps a single PreviewView across recompositions, so the attached surface provider
    // stays the same.
    val previewView = remember { PreviewView(ctx).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE } }
    // Keyed on Unit, so the attach runs once on entering composition and the dispose runs once on
    // leaving.
    DisposableEffect(Unit) {
        RecorderBus.attachPreview(previewView.surfaceProvider)
        onDispose { RecorderBus.preview?.setSurfaceProvider(null) }
    }
    AndroidView(
        factory = { previewView },
        modifier = Modifier.fillMaxWidth().height(220.dp).padding(top = 6.dp),
    )
}
