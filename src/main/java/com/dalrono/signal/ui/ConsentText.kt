package com.dalrono.signal.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalrono.signal.rec.RecKind

/** Body of the recording-consent dialog for the kind that was asked for. */
internal class ConsentText(private val consent: RecKind) {
    @Composable
    operator fun invoke() {
        val what = if (consent == RecKind.VIDEO) "video with audio from the rear camera" else "audio from the microphone"
        Text(
            "EzRadar will record $what until you tap Stop, also while the screen is off. " +
                "Recording people without their consent can be illegal where you are; some places require " +
                "everyone's consent for audio. You are responsible for recording lawfully. Files stay on this " +
                "phone unless you share them.",
            style = MonoBody,
        )
    }
}
