/*
 * Draws a speaker icon that follows an observed sound flag and redraws when that state changes.
 */
package com.dalrono.signal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun SoundIcon(sound: State<Boolean>) {
    // On shows the volume-up glyph in green, and off shows the muted glyph in gray.
    Icon(
        if (sound.value) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
        contentDescription = "Sound",
        tint = if (sound.value) Tac.green else Tac.gray,
    )
}
