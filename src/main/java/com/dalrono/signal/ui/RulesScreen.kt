/*
 * Builds the rules and alert settings screen from state the caller owns. Every switch and number
 * field shows a value from settings or followPrefs and sends changes back only through the
 * matching callback, so what is shown depends on the caller storing them. The local state holds
 * only the new-rule draft, the add error and the three dialog flags. Those flags are read after
 * the scrolling column to show dialogs over it, and each dialog clears its own flag before it runs
 * any callback.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalrono.signal.data.RuleAction
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.data.RuleType
import com.dalrono.signal.intel.FollowPrefs

/**
 * Alert settings, tracker following, the new-rule form and the rule list in one scrolling column.
 * Fleet and priority alerts ask for confirmation before they are switched on.
 */
@Composable
fun RulesScreen(
    rules: List<RuleEntity>, settings: AlertSettingsUi,
    onAdd: (RuleEntity) -> Unit, onUpdate: (RuleEntity) -> Unit, onDelete: (RuleEntity) -> Unit,
    onSound: (Boolean) -> Unit, onCooldown: (Int) -> Unit, onBle: (Boolean) -> Unit,
    onClearLog: () -> Unit,
    onFleetAlerts: (Boolean) -> Unit = {}, onPriorityAlerts: (Boolean) -> Unit = {}, onRetention: (Int) -> Unit = {}, onSafeMode: (Boolean) -> Unit = {}, followPrefs: FollowPrefs = FollowPrefs(), onFollowPrefs: (FollowPrefs) -> Unit = {},
    onOpenUnknownTrackers: () -> Unit = {}
) {
    // The draft starts as an OUI rule with the WATCH action. Plain remember keeps it across
    // recompositions but not across recreation of the activity.
    val newType = remember { mutableStateOf(RuleType.OUI) }
    val newAction = remember { mutableStateOf(RuleAction.WATCH) }
    // The value and label start empty, so a new draft has no text until the user types.
    val newValue = remember { mutableStateOf("") }
    val newLabel = remember { mutableStateOf("") }
    // Set when an add is rejected and cleared by any edit of the value or type.
    val addError = remember { mutableStateOf<String?>(null) }
    // This is kept as a state object rather than a delegated var because the same instance goes to
    // RulesScreenClearButton, which opens the dialog. The dialog below reads and resets its value.
    val showClear = remember { mutableStateOf(false) }
    // This is set only when the fleet switch is turned on and reset by any dialog button or by
    // dismissing the dialog.
    var showFleet by remember { mutableStateOf(false) }
    var showPriority by remember { mutableStateOf(false) }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            SectionCard("Alerts") {
                // The switch is controlled: its position follows settings.sound, so it flips back
                // unless onSound leads to an updated settings value.
                Row(verticalAlignment = Alignment.CenterVertically) { Text("Sound", Modifier.weight(1f)); Switch(checked = settings.sound, onCheckedChange = onSound) }
                // Only text that parses as an Int reaches onCooldown. Anything else, including an
                // empty field, is dropped and the field keeps showing the stored value.
                OutlinedTextField(value = settings.cooldownSec.toString(), onValueChange = { v -> v.toIntOrNull()?.let(onCooldown) }, label = { Text("Cooldown (seconds)") }, singleLine = true)
                // Bluetooth scanning goes straight to onBle with no confirmation step.
                Row(verticalAlignment = Alignment.CenterVertically) { Text("Bluetooth scanning", Modifier.weight(1f)); Switch(checked = settings.ble, onCheckedChange = onBle) }
                // Switching on only opens the confirmation dialog. The switch stays off until OK
                // calls onFleetAlerts(true). Switching off applies immediately.
                Row(verticalAlignment = Alignment.CenterVertically) { Text("Fleet alerts", Modifier.weight(1f)); Switch(checked = settings.fleetAlerts, onCheckedChange = { on -> if (on) showFleet = true else onFleetAlerts(false) }) }
                // This switch uses the same confirm-before-enable pattern as the fleet switch,
                // through showPriority.
                Row(verticalAlignment = Alignment.CenterVertically) { Text("Priority alerts", Modifier.weight(1f)); Switch(checked = settings.priorityAlerts, onCheckedChange = { on -> if (on) showPriority = true else onPriorityAlerts(false) }) }
                // Same parsing rule as the cooldown field; the engine clamps to 2..30 minutes.
                OutlinedTextField(value = settings.retentionMin.toString(), onValueChange = { v -> v.toIntOrNull()?.let(onRetention) }, label = { Text("Keep Fleet/Priority dots (minutes, 2–30)") }, singleLine = true)
                // Unlike fleet and priority alerts, Safe Mode applies immediately in both
                // directions.
                Row(verticalAlignment = Alignment.CenterVertically) { Text("Safe Mode (redact exports)", Modifier.weight(1f)); Switch(checked = settings.safeMode, onCheckedChange = onSafeMode) }
            }
        }
        // When the caller passes no prefs, the card shows a default FollowPrefs() and its changes
        // go to a no-op callback.
        item { FollowSettingsCard(followPrefs, onFollowPrefs, onOpenUnknownTrackers) }
        // NewRuleItem gets the same state holders created above, so the draft and addError it
        // writes survive recomposition of this screen.
        item { with(NewRuleItem(onAdd, newType, addError, newValue, newLabel, newAction)) { invoke() } }
        item { with(RuleCountHeader(rules)) { invoke() } }
        // The placeholder appears only when the list is empty, because the items call with size 0
        // emits no rows.
        if (rules.isEmpty()) item { Text("No rules yet", style = MonoSmall) }
        // Rows are keyed by rule id, so each row keeps its state when rules are added, removed or
        // reordered. LazyColumn requires those ids to be unique within the list.
        items(rules.size, key = { rules[it].id }, itemContent = RulesScreenItem(rules, onUpdate, onDelete))
        item(content = RulesScreenClearButton(showClear))
    }
    // The log is cleared only by the Clear button. Cancel and tapping outside the dialog both just
    // hide it.
    if (showClear.value) AlertDialog(
        onDismissRequest = { showClear.value = false },
        title = { Text("Clear the device log?") },
        text = { Text("Removes every logged device, its signal history and tracker sightings. Rules and settings are kept.") },
        confirmButton = { TextButton(onClick = { showClear.value = false; onClearLog() }) { Text("Clear", color = Color(0xFFEF5350)) } },
        dismissButton = { TextButton(onClick = { showClear.value = false }) { Text("Cancel") } },
    )
    // OK hides the dialog and then enables fleet alerts. Cancel or dismissing the dialog leaves
    // the setting off, since the switch never changed it.
    if (showFleet) AlertDialog(
        onDismissRequest = { showFleet = false },
        title = { Text("Fleet alerts") },
        text = { Text("Alerts when a device of a fleet vendor is heard. Fleet dots stay on the radar for the time set below.") },
        confirmButton = { TextButton(onClick = { showFleet = false; onFleetAlerts(true) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = { showFleet = false }) { Text("Cancel") } },
    )
    // The priority dialog follows the same flow: only OK calls onPriorityAlerts(true).
    if (showPriority) AlertDialog(
        onDismissRequest = { showPriority = false },
        title = { Text("Priority alerts") },
        text = { Text("Alerts when a device of a public-safety vendor is heard. A vendor match is a clue, not proof.") },
        confirmButton = { TextButton(onClick = { showPriority = false; onPriorityAlerts(true) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = { showPriority = false }) { Text("Cancel") } },
    )
}
