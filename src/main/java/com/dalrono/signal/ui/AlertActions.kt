package com.dalrono.signal.ui

import com.dalrono.signal.alerts.AlertSettings
import com.dalrono.signal.alerts.Tone

/** What the camera-alerts screen can ask of its owner. */
class AlertActions(
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val onSettings: (AlertSettings) -> Unit,
    val onTest: (Tone) -> Unit,
    val onFixProblem: (Int) -> Unit,      // index into the problems list shown
    val onClose: () -> Unit,
)
