package com.dalrono.signal.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button content for the camera dialog: shows the given label as plain text.
internal fun cameraDialogLabel(
    label: String,
): @Composable RowScope.() -> Unit = {
    Text(label)
}
