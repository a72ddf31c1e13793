/*
 * Renders a form inside a lazy list item for building a rule: a chip row picks the rule type, two
 * single-line fields take the pattern and label, a second chip row picks the action, and a button
 * submits. All input lives in MutableState holders passed in from outside, so the caller owns them
 * and they outlive recomposition of this item. Editing the pattern or changing the type clears the
 * error. Pressing Add validates first, then either stores the error message or passes a new
 * RuleEntity to onAdd and clears the pattern and label, leaving type and action selected.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrono.signal.data.RuleAction
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.data.RuleType
import com.dalrono.signal.scan.RuleMatcher

// Content of the "New rule" item in the rules list.
internal class NewRuleItem(
    private val onAdd: (RuleEntity) -> Unit,
    private val typeState: MutableState<RuleType>,
    private val errState: MutableState<String?>,
    private val valueState: MutableState<String>,
    private val labelState: MutableState<String>,
    private val actionState: MutableState<RuleAction>,
) {
    /**
     * Declared as an extension on LazyItemScope, so it is called inside a lazy list item; reading
     * the state holders here makes the item recompose when they change.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard("New rule") {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                RuleType.entries.forEach { t ->
                    FilterChip(
                        selected = typeState.value == t,
                        onClick = { typeState.value = t; errState.value = null },
                        label = { Text(t.name) },
                    )
                }
            }
            val pattern = valueState.value
            val err = errState.value
            OutlinedTextField(
                value = pattern,
                onValueChange = { valueState.value = it; errState.value = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(typeState.value.name) },
                supportingText = err?.let { { Text(it) } },
                isError = err != null,
                singleLine = true,
            )
            OutlinedTextField(
                value = labelState.value,
                onValueChange = { labelState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Label") },
                singleLine = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RuleAction.entries.forEach { a ->
                    FilterChip(
                        selected = actionState.value == a,
                        onClick = { actionState.value = a },
                        label = { Text(a.name) },
                    )
                }
            }
            // RuleMatcher.validate returns null for an acceptable pattern, otherwise a message
            // shown under the pattern field; on failure nothing is added and the inputs stay for
            // editing.
            Button(onClick = {
                val v = RuleMatcher.validate(typeState.value, valueState.value)
                if (v != null) { errState.value = v; return@Button }
                onAdd(RuleEntity(
                    type = typeState.value.name,
                    value = valueState.value.trim(),
                    action = actionState.value.name,
                    label = labelState.value.trim(),
                ))
                valueState.value = ""
                labelState.value = ""
            }) { Text("Add") }
        }
    }
}
