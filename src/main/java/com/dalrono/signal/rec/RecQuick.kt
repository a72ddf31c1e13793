/*
 * Decides what a quick-record tap does, then checks afterwards whether that start failed. onTap
 * tests, in order, that the recorder is idle, that defaults exist, the microphone, camera hardware
 * and permission for video, and then the limit check on free bytes. failedAfterQuickStart reads a
 * later RecUi snapshot.
 */
package com.dalrono.signal.rec

/** Pure quick-record policy. Default set means quick record never needs a setup detour;
 *  every safety failure is reported instead of being dropped. */
object RecQuick {
    sealed interface Decision {
        data object Setup : Decision
        data class ShowSafety(val reason: String) : Decision
        data class Start(val kind: RecKind) : Decision
    }

    fun onTap(
        d: RecDefaults?, phase: RecPhase, hasMic: Boolean, hasCameraPerm: Boolean,
        hasCameraHw: Boolean, freeBytes: Long,
    ): Decision {
        // The phase check comes before the defaults check, so a tap while recording shows this
        // message even when no defaults are saved.
        if (phase != RecPhase.IDLE) return Decision.ShowSafety("Already recording. Use Stop here or in the notification.")
        if (d == null) return Decision.Setup
        if (!hasMic) return Decision.ShowSafety("Microphone permission is off, so quick record can't start. Tap Record below to allow it, or allow it in Android Settings.")
        if (d.kind == RecKind.VIDEO) {
            if (!hasCameraHw) return Decision.ShowSafety("No rear camera found. Change the default to audio, or record audio below.")
            if (!hasCameraPerm) return Decision.ShowSafety("Camera permission is off, so video quick record can't start. Tap Record video below to allow it, or allow it in Android Settings.")
        }
        // A non-null string from the limit check becomes the reason shown, and null lets the start
        // go ahead.
        RecLimits.startCheck(d.kind, freeBytes)?.let { return Decision.ShowSafety(it) }
        return Decision.Start(d.kind)
    }

    /**
     * Returns the message only when the phase is idle and the message is non-empty and does not
     * start with "Saved". For example, idle with "Saved clip" gives null.
     */
    fun failedAfterQuickStart(r: RecUi): String? =
        r.message.takeIf { r.phase == RecPhase.IDLE && it.isNotEmpty() && !it.startsWith("Saved") }
}
