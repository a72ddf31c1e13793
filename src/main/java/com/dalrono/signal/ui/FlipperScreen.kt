/*
 * Renders a read-only USB device screen in Jetpack Compose: a compact entry card, and a scrolling
 * screen with cards for connection, firmware and battery, the file browser, imported metadata and
 * help, plus three dialogs. All device data arrives in one FlipperUi value and the import list as
 * a parameter. Every user action is passed to a callback on a, so the screen keeps only local UI
 * state, such as which dialog, row or section is open. The connection card picks Connect or
 * Disconnect from ui.status and ui.connected, and an unverified device goes through a confirmation
 * dialog before onConnect(true) is called. Key-value rows read loosely keyed pair lists through
 * pick and print "unavailable" for any missing value.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.flipper.FStatus
import com.dalrono.signal.flipper.FlipperPaths
import com.dalrono.signal.flipper.FlipperUi
import com.dalrono.signal.flipper.FlipperUsb
import com.dalrono.signal.flipper.ImportedFile
import com.dalrono.signal.flipper.IrButton
import com.dalrono.signal.flipper.IrMeta
import com.dalrono.signal.flipper.Sensitive
import com.dalrono.signal.flipper.SubMeta
import com.dalrono.signal.flipper.Verdict
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** First non-blank value among [keys], tried in the given order. */
fun pick(kv: List<Pair<String, String>>, vararg keys: String): String? =
    keys.firstNotNullOfOrNull { k -> kv.firstOrNull { it.first == k }?.second?.takeIf { it.isNotBlank() } }

/** Compact card that opens the Flipper screen. */
@Composable
fun FlipperEntryCard(ui: FlipperUi, importCount: Int, onOpen: () -> Unit) {
    // The first padding sits outside the border and the click area, and the second sits inside
    // them, so the whole bordered box is tappable and the content stays 12dp clear of the border.
    Row(
        Modifier.fillMaxWidth()
            .padding(12.dp).border(1.dp, Tac.panel2, RoundedCornerShape(8.dp))
            .clickable(onClick = onOpen).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tint depends only on ui.connected, so the icon is gray for every state other than
        // connected, including connecting.
        Icon(
            Icons.Filled.Usb, null,
            tint = if (ui.connected) Tac.green else Tac.gray,
        )
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text("Flipper Zero (USB)", fontWeight = FontWeight.Bold, color = Tac.green)
            Text(
                "${ui.status.label} · $importCount imported file(s)", color = Tac.gray,
                fontSize = 12.sp,
            )
        }
        Text("Open ›", color = Tac.green)
    }
}

/**
 * Full device screen. It reads state from ui and imports and sends every action through the
 * callbacks on a. The three dialogs are declared after the main Column, so each appears only while
 * its own state is set: confirmUnverified, ui.preview or delete.
 */
@Composable
fun FlipperScreen(
    ui: FlipperUi,
    imports: List<ImportedFile>,
    a: FlipperActions,
    sample: Boolean = false,
) {
    // Local UI state held with remember. It lasts across recompositions but is not shared with the
    // rest of the app.
    var confirmUnverified by remember { mutableStateOf(false) }
    var showAll by remember { mutableStateOf(false) }
    // The initial value is read only on the first composition. The guide starts open when no
    // device is present, and a later status change does not open or close it again.
    var showGuide by remember { mutableStateOf(ui.status == FStatus.NO_DEVICE) }
    var showLog by remember { mutableStateOf(false) }
    // Holds the import that is waiting for delete confirmation. A non-null value shows the delete
    // dialog.
    var delete by remember { mutableStateOf<ImportedFile?>(null) }
    // Holds the id of the single expanded import. Tapping a row sets it, or clears it if that row
    // is already open, so at most one import is expanded at a time.
    var open by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Flipper Zero (USB)", fontWeight = FontWeight.Bold, fontSize = 20.sp,
                color = Tac.green, modifier = Modifier.weight(1f),
            )
            TextButton(onClick = a.onClose) { Text("Close") }
        }
        // When sample is true, an amber banner is shown above everything else.
        if (sample) {
            Text(
                "SAMPLE SCREEN: example values, not a real device",
                color = Tac.bg, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Tac.amber).padding(6.dp),
            )
        }
        // This read-only notice is static text. Each device action shown here goes through the
        // callbacks on a.
        Text(
            "Reads status and saved files from your Flipper over a USB-C data cable. " +
                "Read-only: EzRadar never sends, replays, writes, deletes or changes anything on the Flipper.",
            color = Tac.gray, fontSize = 12.sp,
        )

        // Connection card.
        Card("Connection") {
            // Maps status to a colour: green when connected, amber while connecting or waiting for
            // permission, and neutral for the idle states. Any status not listed, such as
            // UNVERIFIED or TIMEOUT, falls to red.
            val sColor = when (ui.status) {
                FStatus.CONNECTED -> Tac.green
                FStatus.CONNECTING, FStatus.PERMISSION_NEEDED -> Tac.amber
                FStatus.NO_DEVICE, FStatus.DETECTED, FStatus.DISCONNECTED -> Tac.text
                else -> Tac.red
            }
            // The phase label is appended only when ui.phase is non-null, for example "Connecting
            // · <phase label>". With no phase, nothing is added.
            Text(
                "${ui.status.label}${ui.phase?.let { " · ${it.label}" } ?: ""}",
                fontWeight = FontWeight.Bold, color = sColor,
                modifier = Modifier.semantics {
                    // The accessibility description reads only the status label and leaves out the
                    // phase and the message.
                    contentDescription = "Flipper status: ${ui.status.label}"
                },
            )
            if (ui.message.isNotEmpty()) {
                Text(ui.message, fontSize = 12.sp, color = Tac.text,
                    modifier = Modifier.padding(top = 2.dp))
            }

            // Zero or one device with no unverified verdict gives a single summary line, and with
            // zero devices firstOrNull is null so the line is skipped. Two devices, or even one
            // unverified device, switch to the radio list so the user has to pick one.
            if (ui.devices.size <= 1 && ui.devices.none { FlipperUsb.verdict(it) == Verdict.UNVERIFIED }) {
                ui.devices.firstOrNull()?.let { d ->
                    Text(
                        "${d.product ?: "Flipper"} · USB ${d.ids} · verified maker string",
                        fontSize = 12.sp, color = Tac.gray,
                    )
                }
            } else {
                Text("Devices that look like a Flipper:", fontSize = 12.sp, color = Tac.gray,
                    modifier = Modifier.padding(top = 6.dp))
                // Tapping the row and tapping the radio both call onSelect with the device key.
                // The radio shows as selected when that key equals ui.selected.
                ui.devices.forEach { d ->
                    Row(Modifier.fillMaxWidth().clickable { a.onSelect(d.key) },
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = d.key == ui.selected,
                            onClick = { a.onSelect(d.key) })
                        Column {
                            Text("${d.product ?: "(no product name)"} · ${d.ids}", fontSize = 13.sp)
                            // FlipperUsb.verdict is checked once for the text and again for the
                            // colour. Any verdict other than FLIPPER shows the amber unverified
                            // wording with the manufacturer string, or "unreadable" when it is
                            // null.
                            Text(
                                if (FlipperUsb.verdict(d) == Verdict.FLIPPER)
                                    "Verified: maker \"Flipper Devices Inc.\""
                                else "UNVERIFIED: maker \"${d.manufacturer ?: "unreadable"}\". " +
                                    "Could be another STM32 board or custom firmware.",
                                fontSize = 11.sp,
                                color = if (FlipperUsb.verdict(d) == Verdict.FLIPPER)
                                    Tac.gray else Tac.amber,
                            )
                        }
                    }
                }
            }

            Row(
                Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Connect is offered only while not connected and not connecting, and only after a
                // device is selected. During CONNECTING the else branch shows Disconnect, so an
                // attempt can still be abandoned.
                if (!ui.connected && ui.status != FStatus.CONNECTING) {
                    if (ui.selected != null) {
                        // The button stays disabled while status is PERMISSION_NEEDED. Tapping it
                        // while UNVERIFIED only opens the confirmation dialog. Any other status
                        // calls onConnect(false), and the dialog's confirm button passes true
                        // instead.
                        Button(
                            // An unverified device needs an explicit confirmation first.
                            onClick = {
                                if (ui.status == FStatus.UNVERIFIED) confirmUnverified = true
                                else a.onConnect(false)
                            },
                            enabled = ui.status != FStatus.PERMISSION_NEEDED,
                        ) { Text("Connect") }
                    }
                } else {
                    Button(
                        onClick = a.onDisconnect,
                        colors = ButtonDefaults.buttonColors(containerColor = Tac.red),
                    ) { Text("Disconnect") }
                }
                // Check USB uses the same condition as the Connect branch, so a rescan can't be
                // started during a live or pending connection.
                OutlinedButton(onClick = a.onRefresh,
                    enabled = !ui.connected && ui.status != FStatus.CONNECTING) { Text("Check USB") }
            }
            if (ui.status == FStatus.NO_DEVICE) {
                Text(
                    "Nothing that looks like a Flipper is plugged in. EzRadar shows real devices only.",
                    fontSize = 12.sp, color = Tac.gray, modifier = Modifier.padding(top = 6.dp),
                )
            }
            // Troubleshooting hints appear only for these four failure statuses. Other red
            // statuses, such as UNVERIFIED, get no hint.
            if (ui.status in setOf(FStatus.TIMEOUT, FStatus.BUSY, FStatus.ERROR, FStatus.UNSUPPORTED)) {
                Text(
                    "Try: close the Flipper mobile app (it can hold the Flipper over Bluetooth) " +
                        "and qFlipper, exit BadUSB/U2F on the Flipper, unplug and replug, or another " +
                        "USB-C data cable. Then tap Connect.",
                    fontSize = 12.sp, color = Tac.amber, modifier = Modifier.padding(top = 6.dp),
                )
            }
        }

        // Firmware and battery card.
        ui.snapshot?.let { snap ->
            Card("Firmware & battery (as reported by the Flipper)") {
                // Both the deviceInfo and power lists are key-value pairs, and each row tries an
                // underscore key first and then a dotted key. When neither key is present or both
                // values are blank, pick returns null and KvRow shows "unavailable".
                val h = snap.deviceInfo
                val p = snap.power
                KvRow("Name", pick(h, "hardware_name", "hardware.name"))
                KvRow("Firmware", pick(h, "firmware_version", "firmware.version"))
                KvRow("Branch", pick(h, "firmware_branch", "firmware.branch.name"))
                KvRow("Fork / origin", pick(h, "firmware_origin_fork", "firmware.origin.fork"))
                KvRow("Build date", pick(h, "firmware_build_date", "firmware.build.date"))
                KvRow("Commit", pick(h, "firmware_commit", "firmware.commit.hash"))
                KvRow("RPC protobuf", "${snap.protoMajor}.${snap.protoMinor}")
                // The percent sign is added only when a value was found. A missing charge level
                // stays null, so the row does not read "null %".
                KvRow("Battery", pick(p, "charge_level", "charge.level")?.let { "$it %" })
                KvRow("Charging", pick(p, "charge_state", "charge.state"))
                KvRow("Battery voltage", pick(p, "battery_voltage", "battery.voltage"))
                KvRow("Battery health", pick(p, "battery_health", "battery.health")?.let { "$it %" })
                KvRow("Battery temp", pick(p, "battery_temp", "battery.temp"))
                // Show all lists every pair from both maps in their own order, deviceInfo first.
                // Values whose keys Sensitive.key flags are passed through Sensitive.mask before
                // display.
                TextButton(onClick = { showAll = !showAll }) { Text(if (showAll) "Hide all" else "Show all") }
                if (showAll) {
                    (h + p).forEach { (k, v) ->
                        Text(
                            "$k = ${if (Sensitive.key(k)) Sensitive.mask(v) else v}",
                            style = MonoSmall, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            // Browser.
            Card("Saved files on the Flipper (read-only)") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A root chip is selected when the current dir string starts with that root,
                    // so subfolders keep their root highlighted. The label drops a leading "/ext/"
                    // from the root path.
                    FlipperPaths.ROOTS.forEach { root ->
                        FilterChip(
                            selected = ui.dir?.startsWith(root) == true,
                            onClick = { a.onBrowse(root) },
                            label = { Text(root.removePrefix("/ext/")) },
                        )
                    }
                }
                ui.dir?.let { dir ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(dir, style = MonoSmall, modifier = Modifier.weight(1f))
                        // The Up button appears only when FlipperPaths.parent returns a path. A
                        // null result hides it.
                        FlipperPaths.parent(dir)?.let { par ->
                            TextButton(onClick = { a.onBrowse(par) }) { Text("Up") }
                        }
                    }
                }
                // The progress bar shows while busy, but the list of entries below still renders
                // during loading.
                if (ui.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                ui.browseError?.let { Text(it, fontSize = 12.sp, color = Tac.amber) }
                // "Empty folder." needs four things at once: a folder is open, it has no entries,
                // there is no error and no load is running. Without the last two checks the
                // message would flash during loading or sit next to an error.
                if (ui.dir != null && ui.entries.isEmpty() && ui.browseError == null && !ui.busy) {
                    Text("Empty folder.", fontSize = 12.sp, color = Tac.gray)
                }
                // path is null when no folder is open. imp is true only for files, not folders,
                // whose full path FlipperPaths.importable accepts.
                ui.entries.forEach { e ->
                    val path = ui.dir?.let { FlipperPaths.child(it, e.name) }
                    val imp = path != null && !e.isDir && FlipperPaths.importable(path)
                    // The click is enabled only when path is non-null and the entry is either a
                    // folder or importable, and the path!! inside relies on that check. Folders go
                    // to onBrowse and importable files go to onPreview.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(enabled = path != null && (e.isDir || imp)) {
                                (if (e.isDir) a.onBrowse else a.onPreview)(path!!)
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (e.isDir) Icons.Filled.Folder else Icons.Filled.Description, null,
                            modifier = Modifier.size(18.dp),
                            tint = if (e.isDir || imp) Tac.green else Tac.gray,
                        )
                        Text(
                            e.name, modifier = Modifier.weight(1f).padding(start = 6.dp),
                            fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            color = if (e.isDir || imp) Tac.text else Tac.gray,
                        )
                        // Folders show no size. Importable files show their byte count with a
                        // Preview hint, and all other files are marked not importable.
                        if (!e.isDir) {
                            Text(
                                if (imp) "${e.size} B · Preview" else "not importable",
                                style = MonoSmall,
                            )
                        }
                    }
                }
                // The message appears whenever ui.truncated is set, and the 500 in it is fixed
                // text.
                if (ui.truncated) Text("Showing the first 500 entries only.", fontSize = 11.sp,
                    color = Tac.amber)
                // Any non-empty importedNote is shown in green under the list.
                if (ui.importedNote.isNotEmpty()) Text(ui.importedNote, fontSize = 12.sp,
                    color = Tac.green)
            }
        }

        // Imports.
        Card("Imported saved-file metadata (${imports.size})") {
            Text(
                "Copies of metadata you chose to import. These are saved files from your Flipper, " +
                    "NOT live detections or recent sightings, and they have no direction or location. " +
                    "Keys, RAW timings and IR codes are not stored.",
                fontSize = 11.sp, color = Tac.gray,
            )
            if (imports.isEmpty()) Text("None yet.", fontSize = 12.sp, color = Tac.gray)
            // Imports are sorted by importedAt, newest first. A tap toggles the row's id in open,
            // so opening one row closes any other.
            imports.sortedByDescending { it.importedAt }.forEach { f ->
                Column(Modifier.fillMaxWidth()
                    .clickable { open = if (open == f.id) null else f.id }
                    .padding(vertical = 6.dp)) {
                    Text(f.fileName, fontSize = 13.sp,
                        color = Tac.text)
                    Text("Imported saved file, not live scan · ${f.summary()}", fontSize = 11.sp,
                        color = Tac.amber)
                    // The expanded row adds the full detail and a Delete button. Delete only
                    // stores the import in delete, and the dialog further down does the removal.
                    if (open == f.id) {
                        ImportDetail(f)
                        TextButton(onClick = { delete = f }) { Text("Delete") }
                    }
                }
                // A divider is drawn after every import row, the last one included.
                HorizontalDivider(color = Tac.panel2)
            }
        }

        // Guide / diagnostics.
        Card("How to connect") {
            // The button label shows the next action: "Hide guide" while the guide is open and
            // "Guide" while it is closed.
            TextButton(onClick = { showGuide = !showGuide }) { Text(if (showGuide) "Hide guide" else "Guide") }
            if (showGuide) {
                Text(
                    "1. Use a USB-C cable that carries data (charge-only cables show nothing).\n" +
                        "2. On the phone, close the Flipper mobile app (or turn its Bluetooth " +
                        "connection off) and anything else using the Flipper.\n" +
                        "3. On the Flipper, go to the main screen. Don't run BadUSB, U2F or other " +
                        "USB-mode apps.\n" +
                        "4. Plug the Flipper into the phone. If nothing shows up, tap Check USB " +
                        "again; on some Galaxies check the USB/OTG setting.\n" +
                        "5. Tap Connect, then Allow in Android's USB dialog. Disconnect when done " +
                        "so other apps can use the Flipper.\n" +
                        "6. If it fails, tap Copy diagnostics. Custom firmware may change USB IDs " +
                        "or RPC; it's untested here.",
                    fontSize = 12.sp, color = Tac.text,
                )
            }
            Text(
                "What a Flipper can't do here: its radio is a CC1101 narrowband chip (about " +
                    "300–348, 387–464 and 779–928 MHz), not an SDR. EzRadar doesn't stream live " +
                    "Sub-GHz or the Frequency Analyzer (no official RPC for that), and a Flipper " +
                    "can't find cameras, police radios, Wi-Fi or Bluetooth, or tell direction.",
                fontSize = 11.sp, color = Tac.gray, modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                "Leaving EzRadar or locking it disconnects the Flipper. The recorder and scanning " +
                    "keep running.",
                fontSize = 11.sp, color = Tac.gray, modifier = Modifier.padding(top = 4.dp),
            )
            // Copy diagnostics goes straight to onCopyDiag. Show log only toggles local
            // visibility.
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = a.onCopyDiag) { Text("Copy diagnostics") }
                TextButton(onClick = { showLog = !showLog }) { Text(if (showLog) "Hide log" else "Show log") }
            }
            // Each log entry is drawn as its own monospace line, and the full log list is shown
            // without a limit.
            if (showLog) {
                ui.log.forEach { Text(it, style = MonoSmall) }
            }
        }
    }

    // Unverified confirmation.
    if (confirmUnverified) {
        // Both dismissing and Cancel only clear the flag. Only "Connect anyway" calls
        // onConnect(true), and it clears the flag first so the dialog closes.
        AlertDialog(
            onDismissRequest = { confirmUnverified = false },
            confirmButton = { TextButton(onClick = {
                confirmUnverified = false; a.onConnect(true)
            }) { Text("Connect anyway") } },
            dismissButton = { TextButton(onClick = { confirmUnverified = false }) { Text("Cancel") } },
            title = { Text("Connect to an unverified device?") },
            text = { Text("Its USB IDs match a Flipper, but its maker string isn't \"Flipper Devices Inc.\".") },
        )
    }

    // Preview.
    ui.preview?.let { p ->
        AlertDialog(
            onDismissRequest = a.onClosePreview,
            confirmButton = {
                TextButton(onClick = a.onImport,
                    enabled = p.error == null) { Text("Import") }
            },
            dismissButton = { TextButton(onClick = a.onClosePreview) { Text("Close") } },
            title = { Text(p.path.substringAfterLast('/'), maxLines = 2) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The preview dialog is driven entirely by ui.preview, and its Import button
                    // stays disabled while p.error is non-null.
                    Text("Saved file on your Flipper. Not a live detection.",
                        fontSize = 12.sp, color = Tac.amber)
                    Text("${p.kind.label} · ${p.size} bytes", fontSize = 12.sp)
                    // modifiedAt is in seconds, so it is multiplied by 1000 to give the
                    // milliseconds that Date expects. For example, 1,700,000,000 becomes
                    // 1,700,000,000,000. A null value prints "unavailable".
                    Text(
                        "Modified (Flipper's clock): " +
                            (p.modifiedAt?.let { dt.format(Date(it * 1000)) }
                                ?: "unavailable"),
                        fontSize = 12.sp,
                    )
                    p.error?.let { error ->
                        Text("Can't import: $error", fontSize = 13.sp,
                            color = Tac.red)
                    }
                    // Sub and IR details render only when present, so a preview carrying only an
                    // error shows the header lines and the error.
                    p.sub?.let { SubDetail(it) }
                    p.ir?.let { IrDetail(it) }
                    // The note about what import keeps appears only for files that can be
                    // imported.
                    if (p.error == null) {
                        Text(
                            "Import keeps only the fields above. Key data, RAW timings and " +
                                "IR codes stay on the Flipper.",
                            fontSize = 11.sp, color = Tac.gray,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            },
        )
    }

    // Delete confirmation.
    delete?.let { d ->
        AlertDialog(
            onDismissRequest = { delete = null },
            confirmButton = { TextButton(onClick = {
                a.onDeleteImport(d.id); delete = null
            }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { delete = null }) { Text("Cancel") } },
            title = { Text("Delete import?") },
            text = {
                Text("Removes ${d.fileName}'s metadata from EzRadar only. Nothing on the Flipper changes.")
            },
        )
    }
}

/**
 * Shows the stored metadata of one import inside its expanded row, reusing the same Sub and IR
 * detail rows as the preview dialog.
 */
@Composable
private fun ImportDetail(f: ImportedFile) {
    Text("From ${f.sourcePath} (${f.sizeBytes} B)", style = MonoSmall)
    // importedAt goes straight into Date, so it is read as milliseconds, unlike flipperModifiedAt
    // below, which is multiplied by 1000 from seconds.
    Text("Imported into EzRadar: ${dt.format(Date(f.importedAt))} (phone clock)", fontSize = 11.sp)
    Text(
        "Modified on Flipper: " + (f.flipperModifiedAt?.let { dt.format(Date(it * 1000)) }
            ?: "unavailable") + " (Flipper's clock; not when anything was seen)",
        fontSize = 11.sp,
    )
    // The device line shows if either field is non-empty. When one of them is empty, its slot is
    // left blank and not replaced with "unavailable".
    if (f.flipperName.isNotEmpty() || f.firmware.isNotEmpty()) {
        Text("Flipper: ${f.flipperName} ${f.firmware}", fontSize = 11.sp, color = Tac.gray)
    }
    f.sub?.let { SubDetail(it) }
    f.ir?.let { IrDetail(it) }
}

@Composable
private fun SubDetail(s: SubMeta) {
    // The band warning is added only when inOfficialBands is exactly false. A null, meaning
    // unknown, adds nothing. For example, 433920000 Hz with false reads "433.920 MHz (outside
    // official Flipper bands)".
    KvRow("Frequency", mhz(s.frequencyHz) +
        if (s.inOfficialBands == false) " (outside official Flipper bands)" else "")
    // ifEmpty { null } turns an empty protocol or preset into null, so KvRow shows "unavailable"
    // and not a blank value.
    KvRow("Protocol", s.protocol.ifEmpty { null })
    KvRow("Preset", s.preset.ifEmpty { null })
    KvRow("Bits", s.bits?.toString())
    // RAW files report their data-line count, and decoded files say only that a key exists.
    // Neither case shows the data itself.
    KvRow(
        "Type",
        if (s.isRaw) "RAW recording (${s.rawLines} data lines, not imported)"
        else "decoded key (key not imported)",
    )
    KvRow("File", "${s.filetype} v${s.version}")
}

@Composable
private fun IrDetail(ir: IrMeta) {
    KvRow("File", "${ir.filetype} v${ir.version}")
    // A "+" and the cut note are added when the stored list was truncated, so a truncated list of
    // 500 reads "Buttons (500+, list cut at 500):".
    Text(
        "Buttons (${ir.buttons.size}${if (ir.truncated) "+, list cut at 500" else ""}):",
        fontSize = 12.sp,
    )
    // Only the first 60 buttons are drawn. For 75 buttons, 60 lines appear, followed by "…and 15
    // more".
    ir.buttons.take(60).forEach { b: IrButton ->
        Text(
            "• ${b.name} · ${b.type}" +
                (if (b.protocol.isNotEmpty()) " · ${b.protocol}" else "") +
                (b.carrierHz?.let { " · carrier $it Hz" } ?: ""),
            style = MonoSmall,
        )
    }
    if (ir.buttons.size > 60) Text("…and ${ir.buttons.size - 60} more", style = MonoSmall)
}

/**
 * Label-value row with a fixed 120dp label column so values line up. A null value prints
 * "unavailable" in gray.
 */
@Composable
private fun KvRow(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = Tac.gray, fontSize = 12.sp, modifier = Modifier.width(120.dp))
        Text(value ?: "unavailable", fontSize = 12.sp,
            color = if (value == null) Tac.gray else Tac.text)
    }
}

/**
 * Bordered section with a green title. Content runs in ColumnScope, so callers can use column-only
 * modifiers and place children directly in its Column.
 */
@Composable
private fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp)
            .border(1.dp, Tac.panel2, RoundedCornerShape(8.dp)).padding(10.dp)
    ) {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Tac.green,
            modifier = Modifier.padding(bottom = 4.dp))
        content()
    }
}

/**
 * One shared formatter for both the preview and import dates. It uses US month names and the
 * device's default time zone.
 */
private val dt = SimpleDateFormat("MMM d yyyy, HH:mm", Locale.US)

/**
 * Divides hertz by 1e6 and keeps three decimals, so 315000000 becomes "315.000 MHz". Null gives
 * "unavailable".
 */
private fun mhz(hz: Long?): String =
    hz?.let { String.format(Locale.US, "%.3f MHz", it / 1e6) } ?: "unavailable"

/**
 * Builds the one-line row summary. Sub metadata is tried first, then IR, then the kind label. An
 * empty protocol shows as "?", so a Sub file reads like "433.920 MHz · ?".
 */
private fun ImportedFile.summary(): String =
    sub?.let { s -> "${mhz(s.frequencyHz)} · ${s.protocol.ifEmpty { "?" }}" }
        ?: ir?.let { "${it.buttons.size} IR button(s)" }
        ?: kind.label
