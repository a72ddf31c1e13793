package com.dalrono.signal.alerts

/**
 * Decides whether the alert engine should run for [action]: an explicit START always runs;
 * any other action (including null) only keeps it going if it is already running, and STOP
 * never does.
 */
object AlertStartPolicy {
    /**
     * (null, true) gives true, (STOP, true) gives false, and (null, false) gives false.
     */
    fun shouldRun(action: String?, alreadyRunning: Boolean): Boolean =
        action == CameraAlertActions.START || (alreadyRunning && action != CameraAlertActions.STOP)
}
