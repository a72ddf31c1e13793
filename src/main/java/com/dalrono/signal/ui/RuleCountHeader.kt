/*
 * Shows the rule count as a small green monospace header, such as "RULES (3)" for three rules,
 * taken from the list given at construction.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dalrono.signal.data.RuleEntity

internal class RuleCountHeader(
    private val rules: List<RuleEntity>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text = "RULES (${rules.size})",
            color = Tac.green,
            fontSize = 12.sp,
            fontFamily = Tac.mono,
            letterSpacing = 2.sp,
        )
    }
}
