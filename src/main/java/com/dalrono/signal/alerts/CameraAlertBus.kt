package com.dalrono.signal.alerts

import kotlinx.coroutines.flow.MutableStateFlow

/** In-process state of the alert engine: its run status, the last shown alert and its settings. */
object CameraAlertBus {
    /**
     * StateFlow keeps only the latest value and does not re-emit an equal one.
     */
    val run = MutableStateFlow(AlertRun())

    /** Last shown alert. Null when none. */
    val last = MutableStateFlow<ShownAlert?>(null)

    /** Alert settings the engine last published. Null until it has published. */
    val settings = MutableStateFlow<AlertSettings?>(null)
}
