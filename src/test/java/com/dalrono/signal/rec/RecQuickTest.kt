/*
 * Checks RecQuick's pure decisions: onTap turns recording defaults, phase, permissions, camera
 * hardware and free bytes into a Decision, and failedAfterQuickStart picks a failure message out
 * of a RecUi. tap() defaults every input to a passing value, so each assertion changes one.
 */
package com.dalrono.signal.rec

import com.dalrono.signal.rec.RecQuick.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RecQuickTest {
    private val plenty = 4_000L * RecLimits.MB
    private val video = RecDefaults(RecKind.VIDEO, lockAfter = true)

    private fun tap(d: RecDefaults?, phase: RecPhase = RecPhase.IDLE, mic: Boolean = true, camPerm: Boolean = true,
                    camHw: Boolean = true, free: Long = plenty) = RecQuick.onTap(d, phase, mic, camPerm, camHw, free)

    private fun reason(d: Decision) = (d as Decision.ShowSafety).reason

    @Test
    fun quickRecordDecisions() {
        assertEquals(Decision.Start(RecKind.VIDEO), tap(video))
        assertEquals(Decision.Setup, tap(null))
        // A running recording is reported even before defaults exist.
        assertTrue(reason(tap(null, phase = RecPhase.RECORDING)).startsWith("Already recording"))
        assertTrue(reason(tap(video, mic = false)).startsWith("Microphone permission is off"))
        assertTrue(reason(tap(video, camHw = false)).startsWith("No rear camera"))
        assertTrue(reason(tap(video, camPerm = false)).startsWith("Camera permission is off"))
        // Audio needs neither camera.
        assertEquals(Decision.Start(RecKind.AUDIO), tap(RecDefaults(RecKind.AUDIO, false), camPerm = false, camHw = false))
        // 400 MB free against the 500 MB a video start needs gives this exact refusal text.
        assertEquals("Not enough free storage (400 MB free; need 500 MB).", reason(tap(video, free = 400 * RecLimits.MB)))
    }

    @Test
    fun failedAfterQuickStartReadsTheRecordersAnswer() {
        // Null while recording or after a save message; any other message comes back as the
        // failure.
        assertEquals(null, RecQuick.failedAfterQuickStart(RecUi(RecPhase.RECORDING)))
        assertEquals(null, RecQuick.failedAfterQuickStart(RecUi(message = "Saved x.m4a (stopped by you).")))
        assertEquals("Permission missing", RecQuick.failedAfterQuickStart(RecUi(message = "Permission missing")))
    }
}
