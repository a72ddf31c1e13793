package com.dalrono.signal.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrono.signal.rec.RecKind

/**
 * Confirm button of the recording-consent dialog: the consent is stored once, then the kind that
 * was asked for goes through the usual permission request and start.
 */
internal class ConsentConfirmButton(
    private val activity: MainActivity,
    private val ctx: Context,
    private val recPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val consent: RecKind,
    private val consentFor: MutableState<RecKind?>,
    private val lockAfterRec: MutableState<Boolean>,
    private val lockAfterPending: MutableState<Boolean>,
    private val pendingKind: MutableState<RecKind?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            activity.prefs.edit().putBoolean("recConsent", true).apply()
            consentFor.value = null
            MainActivity.requestRecording(
                recPermLauncher, ctx, activity, lockAfterRec, lockAfterPending, pendingKind, consent,
            )
        }) { Text("I agree, record") }
    }
}
