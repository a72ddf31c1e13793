package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalrono.signal.data.RuleAction
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.data.RuleType
import com.dalrono.signal.intel.FollowPrefs

/**
 * Settings, follow detection, the add-rule form and the rule list in one scrolling column.
 * Callbacks with defaults do nothing unless supplied.
 */
@Composable
fun RulesScreen(
    rules: List<RuleEntity>, settings: AlertSettingsUi,
    onAdd: (RuleEntity) -> Unit, onToggle: (RuleEntity) -> Unit, onDelete: (RuleEntity) -> Unit,
    onSound: (Boolean) -> Unit, onCooldown: (Int) -> Unit, onBle: (Boolean) -> Unit,
    onClearLog: () -> Unit,
    onFleetToggle: (Boolean) -> Unit = {}, onPriorityToggle: (Boolean) -> Unit = {}, onPriority: (Int) -> Unit = {}, onHideSuppressed: (Boolean) -> Unit = {}, prefs: FollowPrefs = FollowPrefs(), onPrefsChange: (FollowPrefs) -> Unit = {},
    onDismiss: () -> Unit = {}
) {
    // Plain remember, so the form state is lost on configuration change.
    var newType by remember { mutableStateOf(RuleType.OUI) }
    var newAction by remember { mutableStateOf(RuleAction.WATCH) }
    var newPattern by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    // Set when an add is rejected and cleared only by a successful add, so the message stays while
    // the user edits.
    var addError by remember { mutableStateOf<String?>(null) }
    var showClear by remember { mutableStateOf(false) }
    var showFleet by remember { mutableStateOf(false) }
    var showPriority by remember { mutableStateOf(false) }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Alert settings; fleet and priority alerts ask for confirmation before being switched on
        item {
            Column {
                Text("Alert settings")
                Row { Text("Sound"); Switch(checked = settings.sound, onCheckedChange = onSound) }
                // Only text that parses as an Int reaches onCooldown. Anything else, including an
                // empty field, is dropped and the field keeps showing the stored value, so the
                // field can't be cleared. Negative numbers such as "-5" do pass through.
                OutlinedTextField(value = settings.cooldownMinutes.toString(), onValueChange = { v -> v.toIntOrNull()?.let(onCooldown) }, label = { Text("Cooldown (minutes)") })
                Row { Text("Bluetooth scanning"); Switch(checked = settings.ble, onCheckedChange = onBle) }
                // Switching on only opens the confirmation dialog. The switch stays off until OK
                // calls onFleetToggle(true). Switching off applies immediately.
                Row { Text("Fleet alerts"); Switch(checked = settings.fleet, onCheckedChange = { on -> if (on) showFleet = true else onFleetToggle(false) }) }
                // Same confirm-before-enable flow as fleet alerts, handled by the priority dialog.
                Row { Text("Priority notifications"); Switch(checked = settings.priority, onCheckedChange = { on -> if (on) showPriority = true else onPriorityToggle(false) }) }
                // Same parsing rule as the cooldown field: only values that parse as an Int reach
                // onPriority.
                OutlinedTextField(value = settings.priorityThreshold.toString(), onValueChange = { v -> v.toIntOrNull()?.let(onPriority) }, label = { Text("Priority threshold") })
                Row { Text("Hide suppressed devices"); Switch(checked = settings.hideSuppressed, onCheckedChange = onHideSuppressed) }
            }
        }
        item {
            Column {
                Text("Follow detection")
                // copy() keeps every other FollowPrefs field and changes only enabled.
                Row { Text("Enabled"); Switch(checked = prefs.enabled, onCheckedChange = { onPrefsChange(prefs.copy(enabled = it)) }) }
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
        }
        item {
            Column {
                Text("Add rule")
                Row { RuleType.values().forEach { t -> TextButton(onClick = { newType = t }) { Text(if (t == newType) "• ${t.name}" else t.name) } } }
                Row { RuleAction.values().forEach { a -> TextButton(onClick = { newAction = a }) { Text(if (a == newAction) "• ${a.name}" else a.name) } } }
                OutlinedTextField(value = newPattern, onValueChange = { newPattern = it }, label = { Text("Pattern") })
                OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text("Name") })
                addError?.let { Text(it, color = Color(0xFFEF5350)) }
                TextButton(onClick = {
                    if (newPattern.isBlank()) addError = "Pattern is required"
                    else {
                        addError = null
                        // Stores a trimmed pattern and name, so "  ab  " becomes "ab". The name
                        // may be empty. Type and action stay selected for the next rule.
                        onAdd(RuleEntity(type = newType, action = newAction, pattern = newPattern.trim(), name = newName.trim()))
                        newPattern = ""
                        newName = ""
                    }
                }) { Text("Add rule") }
            }
        }
        item { Text("Rules (${rules.size})") }
        if (rules.isEmpty()) item { Text("No rules yet") }
        // Rows are keyed by id, so ids must be unique; LazyColumn rejects duplicate keys.
        items(rules, key = { it.id }) { r ->
            Row {
                // Passes the whole rule rather than the new checked value, so the callback decides
                // the new state.
                Switch(checked = r.enabled, onCheckedChange = { onToggle(r) })
                Column { Text(r.name); Text(r.pattern) }
                TextButton(onClick = { onDelete(r) }) { Text("Delete") }
            }
        }
        item { TextButton(onClick = { showClear = true }) { Text("Clear live alerts") } }
    }
    if (showClear) AlertDialog(
        onDismissRequest = { showClear = false },
        title = { Text("Clear live alerts?") },
        text = { Text("Removes every entry from the Alerts list. Watchlist and settings are kept.") },
        confirmButton = { TextButton(onClick = { showClear = false; onClearLog() }) { Text("Clear", color = Color(0xFFEF5350)) } },
        dismissButton = { TextButton(onClick = { showClear = false }) { Text("Cancel") } },
    )
    if (showFleet) AlertDialog(
        onDismissRequest = { showFleet = false },
        title = { Text("What counts as a fleet?") },
        text = { Text("ECHO already collapses cloned trackers (e.g. 4 AirTags sharing an owner key) into ONE alert that shows the count (e.g. \"Apple ×4\"). This sets the key-group size that marks NEW/STARTED as a suspected fleet — a separate, tighter call than NEARBY EXCLUDED (which is still being evaluated).") },
        confirmButton = { TextButton(onClick = { showFleet = false; onFleetToggle(true) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = { showFleet = false }) { Text("Cancel") } },
    )
    if (showPriority) AlertDialog(
        onDismissRequest = { showPriority = false },
        title = { Text("Notification priority") },
        text = { Text("ECHO-recommended alert thresholds (minutes / line-of-sight score) for when each one fires — see the HUD legend in the Status tab for what each number means. SUPPRESSED = 'Hide suppressed devices' won't be hidden yet ('My devices' is protected and never is).") },
        confirmButton = { TextButton(onClick = { showPriority = false; onPriorityToggle(true) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = { showPriority = false }) { Text("Cancel") } },
    )
}
