package com.dalrono.signal.ui

/** Bundled screen-level detector actions. */
class DetectorActions(
    val onLinkV1: () -> Unit,
    val onSimulate: (String) -> Unit,
    val onStop: () -> Unit,
    val onClose: () -> Unit,
)
