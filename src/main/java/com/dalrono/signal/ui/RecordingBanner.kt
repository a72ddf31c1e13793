package com.dalrono.signal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.rec.RecKind
import com.dalrono.signal.rec.RecPhase
import com.dalrono.signal.rec.RecUi

/** Elapsed recording time as m:ss, or h:mm:ss from one hour; 83,000 ms shows "1:23". */
fun recClock(ms: Long): String {
    val s = (ms.coerceAtLeast(0L) / 1000)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Red strip shown while a recording starts, runs or stops. Tapping it calls [onOpenSafety] when
 * one is passed; STOP calls [onStop].
 */
@Composable
fun RecordingBanner(ui: RecUi, now: Long, onStop: () -> Unit, onOpenSafety: (() -> Unit)?) {
    // An idle recorder takes no space, so callers can place the banner unconditionally.
    if (ui.phase == RecPhase.IDLE) return
    val what = if (ui.kind == RecKind.VIDEO) "VIDEO + AUDIO" else "AUDIO"
    val summary = when (ui.phase) {
        RecPhase.STARTING -> "● STARTING $what RECORDING…"
        RecPhase.STOPPING -> "● SAVING $what RECORDING…"
        else -> "● REC $what · ${recClock(now - ui.startedAt)}"
    }
    Row(
        Modifier.fillMaxWidth().background(Tac.red)
            .let { m -> onOpenSafety?.let { m.clickable(onClick = it) } ?: m }
            .semantics { contentDescription = "$summary. Stop button available." }
            .padding(horizontal = 10.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(summary, Modifier.weight(1f), color = Tac.bg, fontWeight = FontWeight.Bold,
            fontSize = 12.sp, maxLines = 2)
        // Stop is offered until the recorder is already saving.
        Button(
            onClick = onStop,
            enabled = ui.phase != RecPhase.STOPPING,
            colors = ButtonDefaults.buttonColors(containerColor = Tac.bg, contentColor = Tac.red),
        ) { Text("STOP") }
    }
}
