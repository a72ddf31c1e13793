/*
 * Returns the item lambda a lazy list calls per index to draw one rule as a row: an action badge,
 * the value over its type and optional label, then an enabled switch and a delete button.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrono.signal.data.RuleAction
import com.dalrono.signal.data.RuleEntity
import java.util.Locale

/**
 * Renders the row at index, which must lie within items. Toggle hands back a copy with the new
 * enabled flag, delete the whole entity.
 */
fun RulesScreenItem(
    items: List<RuleEntity>,
    onToggle: (RuleEntity) -> Unit,
    onDelete: (RuleEntity) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val r = items[index]
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        // Locale.ROOT keeps the badge text the same under every device locale.
        val s = r.ruleAction.label.uppercase(Locale.ROOT)
        // The third argument is true only for WATCH rules.
        Badge(
            s,
            when (r.ruleAction) {
                // As an expression, this when must name every RuleAction value, so a new action
                // needs a color here.
                RuleAction.WATCH -> Tac.red
                RuleAction.MUTE -> Tac.gray
                RuleAction.CUSTOM -> Tac.magenta
            },
            r.ruleAction == RuleAction.WATCH,
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column all width the badge, spacer, switch and button leave.
        Column(Modifier.weight(1f)) {
            Text(r.value, fontWeight = FontWeight.Bold, style = MonoBody)
            // The middle dot and label are added only when label holds non-whitespace text.
            Text(
                r.ruleType.label +
                        (if (r.label.isNotBlank()) " · ${r.label}" else ""),
                style = MonoSmall,
            )
        }
        // Each row's handlers wrap its own entity r.
        Switch(r.enabled, RuleToggleHandler(onToggle, r))
        IconButton(
            RuleDeleteHandler(onDelete, r),
            content = { Icon(Icons.Default.Delete, contentDescription = "Delete") },
        )
    }
}
