package com.dalrono.signal.alerts

/** Intent actions and extras for camera alerts. */
object CameraAlertActions {
    /**
     * AlertStartPolicy compares against these strings, so any other action only keeps an
     * already-running engine going.
     */
    const val START = "com.dalrono.signal.alerts.START"
    const val STOP = "com.dalrono.signal.alerts.STOP"
    const val SHOW_CAMERA = "com.dalrono.signal.SHOW_CAMERA"
    const val EXTRA_KEY = "camKey"
}
