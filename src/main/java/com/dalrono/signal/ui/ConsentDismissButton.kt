package com.dalrono.signal.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrono.signal.rec.RecKind

/** Dismiss button of the recording-consent dialog: nothing starts and nothing is stored. */
internal class ConsentDismissButton(private val consentFor: MutableState<RecKind?>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { consentFor.value = null }) { Text("Cancel") }
    }
}
