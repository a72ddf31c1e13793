package com.dalrono.signal.ui

/** Overlay shown above the tabs; NONE = tabs visible. */
enum class Overlay { NONE, ALERTS, SAFETY, FLIPPER, INTEL, DETECTOR }
