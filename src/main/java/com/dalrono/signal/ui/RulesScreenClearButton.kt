package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Builds one lazy-list item with 8dp above and 24dp below. The click only raises confirmClear; the
 * device log is not cleared here.
 */
internal fun RulesScreenClearButton(
    confirmClear: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
        // Asks for confirmation before the device log is cleared.
        onClick = { confirmClear.value = true },
        content = { Text("Clear device log") },
    )
    Spacer(Modifier.height(24.dp))
}
