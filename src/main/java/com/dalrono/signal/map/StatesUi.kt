/*
 * Builds the Compose settings and map controls for traffic layers outside California: per-state
 * switches, developer-key entry forms, "go to state" chips and a camera-still viewer. Every piece
 * reads an immutable OnlinePrefs snapshot and reports a change by handing a modified copy to the
 * caller's onChange, so the caller owns and keeps the preferences. The key forms never hold a
 * saved key. They see only a KeyStatus and pass the typed text to an onSave callback, where a null
 * result means success and a non-null result is shown as the error. The camera still is fetched
 * off the main thread and fetched again when its URL changes or the user taps Refresh.
 */
package com.dalrono.signal.map

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.online.GeoBox
import com.dalrono.signal.online.KeyStatus
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.online.StateBoxes
import com.dalrono.signal.online.TrafficKind
import com.dalrono.signal.ui.Tac
import com.dalrono.signal.ui.MonoSmall

// ==========================================================================
// Other states: official layers, shown only while the map shows that state.
// ==========================================================================

internal const val STATES_NOTE =
    "Other states are off by default and load only while the map shows that state (statewide files, " +
        "no location sent). Outside California there is no offline street map: you see state outlines, a few " +
        "city names and the official reports. Follow and Ahead stay California-only (the bundled street map " +
        "and follow clamp are California)."

/**
 * Lists a switch for each supported state, each followed by its camera switch and, where a key or
 * note applies, a status line. Every change callback copies p with exactly one field changed and
 * passes it to onChange, so nothing here keeps state of its own. The state rows get p.trafficOn as
 * their fourth argument. Each camera row gets trafficOn combined with its parent state's flag, so
 * a camera row follows both the master traffic switch and its state's switch.
 */
@Composable
internal fun OtherStatesSection(
    p: OnlinePrefs,
    onChange: (OnlinePrefs) -> Unit,
    keys: StateKeyStatus,
) {
    Text("OTHER STATES (official, off by default)", style = MonoSmall.copy(fontSize = 10.sp))
        SwitchRowPublic(
            "   Oregon · ODOT TripCheck", p.oregon, color(TrafficKind.INCIDENT), p.trafficOn,
        ) { onChange(p.copy(oregon = it)) }
        // The key note appears only when both the master traffic switch and the Oregon switch are
        // on. It is an amber warning when keys.oregon reports no saved key, and otherwise the
        // refresh-interval summary. The key itself is never rendered, only a fixed row of dots.
        if (p.trafficOn && p.oregon) {
            if (!keys.oregon.saved) Text(
                OREGON_NO_KEY,
                style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
                modifier = Modifier.padding(start = 18.dp),
            )
            else Text(
                "Using your saved key (••••••••••••••••). Incidents every 5 min, road & weather and " +
                    "work zones every 10 min, camera list once a day.",
                style = MonoSmall.copy(fontSize = 10.sp),
                modifier = Modifier.padding(start = 18.dp),
            )
        }
        // Only the oregon field changes when Oregon is toggled, so orCams keeps its own value
        // through turning Oregon off and on again.
        SwitchRowPublic(
            "      ODOT cameras (stills)", p.orCams, color(TrafficKind.CAMERA),
            p.trafficOn && p.oregon,
        ) { onChange(p.copy(orCams = it)) }
        SwitchRowPublic(
            "   Washington · WSDOT work zones", p.waWz, color(TrafficKind.WORK_ZONE), p.trafficOn,
        ) { onChange(p.copy(waWz = it)) }
        SwitchRowPublic(
            "   Idaho · 511 work zones", p.idWz, color(TrafficKind.WORK_ZONE), p.trafficOn,
        ) { onChange(p.copy(idWz = it)) }
        SwitchRowPublic(
            "   Connecticut · CTroads events", p.connecticut, color(TrafficKind.INCIDENT),
            p.trafficOn,
        ) { onChange(p.copy(connecticut = it)) }
        // Same pattern as Oregon, reading keys.ct.
        if (p.trafficOn && p.connecticut) {
            if (!keys.ct.saved) Text(
                CT_NO_KEY,
                style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
                modifier = Modifier.padding(start = 18.dp),
            )
            else Text(
                "Using your saved key (••••••••••••••••). Events every 5 min, camera list " +
                    "once a day. Use “Go to Connecticut” on the map (it is not next to California).",
                style = MonoSmall.copy(fontSize = 10.sp),
                modifier = Modifier.padding(start = 18.dp),
            )
        }
        SwitchRowPublic(
            "      CTroads cameras (stills)", p.ctCams, color(TrafficKind.CAMERA),
            p.trafficOn && p.connecticut,
        ) { onChange(p.copy(ctCams = it)) }
        SwitchRowPublic(
            "   New York · 511NY events", p.newYork, color(TrafficKind.INCIDENT), p.trafficOn,
        ) { onChange(p.copy(newYork = it)) }
        // Same pattern as Oregon, reading keys.ny.
        if (p.trafficOn && p.newYork) {
            if (!keys.ny.saved) Text(
                NY_NO_KEY,
                style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
                modifier = Modifier.padding(start = 18.dp),
            )
            else Text(
                "Using your saved key (••••••••••••••••). Events every 5 min, camera list once " +
                    "a day. After the 2026 511x site change, the documented URL may still " +
                    "return the website until NYSDOT emails the current address. " +
                    "Use “Go to New York” on the map.",
                style = MonoSmall.copy(fontSize = 10.sp),
                modifier = Modifier.padding(start = 18.dp),
            )
        }
        SwitchRowPublic(
            "      511NY cameras (stills)", p.nyCams, color(TrafficKind.CAMERA),
            p.trafficOn && p.newYork,
        ) { onChange(p.copy(nyCams = it)) }
        SwitchRowPublic(
            "   Minnesota · MnDOT incidents & work zones", p.minnesota, color(TrafficKind.INCIDENT),
            p.trafficOn,
        ) { onChange(p.copy(minnesota = it)) }
        // Minnesota has no key branch: whenever traffic and the Minnesota switch are both on,
        // MN_NOTE is shown unconditionally.
        if (p.trafficOn && p.minnesota) {
            Text(
                MN_NOTE,
                style = MonoSmall.copy(fontSize = 10.sp),
                modifier = Modifier.padding(start = 18.dp),
            )
        }
        SwitchRowPublic(
            "      MnDOT cameras (stills)", p.mnCams, color(TrafficKind.CAMERA),
            p.trafficOn && p.minnesota,
        ) { onChange(p.copy(mnCams = it)) }
        // Shared footer, shown whatever the switches are set to; STATES_NOTE is prefixed to the
        // data attributions.
        Text(
            STATES_NOTE + " Data: ODOT / TripCheck.com (not affiliated; no INRIX traffic " +
                "speeds), WSDOT WZDx (CC0), Idaho 511 WZDx, CTDOT / CTroads, NYSDOT / 511NY, MnDOT (WZDx CC0; RTMC / IRIS).",
            style = MonoSmall.copy(fontSize = 10.sp),
        )
}

/**
 * The Oregon developer-key section. A saved key is never shown again, and the
 * field is a password-masked `OutlinedTextField`.
 */
@Composable
internal fun OregonKeySection(
    status: KeyStatus,
    onSave: (String) -> String?,
    onRemove: () -> Unit,
    startEditing: Boolean = false,
    initialDraft: String = "",
) {
    val ctx = LocalContext.current
    // Keyed on status.saved, so the editing flag is recomputed whenever the saved flag flips. With
    // startEditing false, a successful save (saved becomes true) drops back to the hidden view,
    // and a removal (saved becomes false) opens the field. Between flips, Replace and Cancel
    // toggle it locally.
    var editing by remember(status.saved) { mutableStateOf(startEditing || !status.saved) }
    // Not keyed, so the typed draft survives flips of the saved flag; the success path, Replace
    // and Cancel clear it explicitly.
    var draft by remember { mutableStateOf(initialDraft) }
    // Holds the latest save or remove outcome. It is also unkeyed, so "Key removed" stays visible
    // after the view switches to the entry field.
    var message by remember { mutableStateOf<String?>(null) }

    Text("Oregon TripCheck key (use my own key)", color = Tac.text, fontSize = 14.sp)
    Text(
        "Oregon's official traffic API needs a free key from ODOT's developer " +
            "portal. EzRadar ships without one. Your key is encrypted with the " +
            "Android Keystore, kept only on this phone, never shown again or " +
            "logged, and sent only to api.odot.state.or.us as a request header.",
        style = MonoSmall.copy(fontSize = 10.sp),
    )
    // Here status.error is shown in both the saved and the editing views, unlike
    // DeveloperKeySection, which shows it only in the saved view.
    status.error?.let {
        Text(it, style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp))
    }

    // Saved view: the key is represented only by a fixed mask, never by its value or its length.
    if (status.saved && !editing) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .semantics { contentDescription = "Oregon key saved, hidden" },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Key saved · ••••••••••••••••",
                    style = MonoSmall.copy(color = Tac.green, fontSize = 12.sp),
                )
                Text("Hidden. Paste a new one to replace it.", style = MonoSmall.copy(fontSize = 10.sp))
            }
            // Replace enters editing with an empty draft; the stored key is untouched until a new
            // one is saved.
            TextButton(onClick = { editing = true; draft = ""; message = null }) { Text("Replace") }
            // onRemove runs first. The switch to the entry field happens only once the caller
            // reports status.saved as false, which re-keys editing.
            TextButton(onClick = { onRemove(); message = "Key removed from this phone." }) { Text("Remove") }
        }
    } else {
        if (!status.saved) {
            Text(
                "No key saved: the Oregon layer shows “add key in Advanced” and sends nothing to ODOT.",
                style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
            )
        }
        // PasswordVisualTransformation masks the draft on screen, and the Password keyboard type
        // with autocorrect off keeps the keyboard from suggesting it. Any edit also clears the
        // previous outcome message.
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it; message = null },
            modifier = Modifier.fillMaxWidth()
                .semantics {
                    contentDescription =
                        "Oregon TripCheck key, hidden"
                },
            label = { Text("Paste your Oregon TripCheck key") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Hands the raw draft to onSave. A null return is taken as success: the draft is
            // wiped, editing ends and the success text is set. A non-null return becomes the
            // message, and the draft is kept so the user can correct it. The button is disabled
            // while the draft is empty or only whitespace.
            Button(
                onClick = {
                    message = onSave(draft) ?: run { draft = ""; editing = false; "Key saved (encrypted)." }
                },
                enabled = draft.isNotBlank(),
            ) { Text("Save key") }
            // Cancel appears only when a key is already saved, since without one there is no
            // hidden view to return to.
            if (status.saved) TextButton(onClick = { editing = false; draft = "" }) { Text("Cancel") }
            Spacer(Modifier.weight(1f))
            // runCatching swallows a failed launch, such as no app able to handle the view intent,
            // so the tap does nothing instead of crashing. FLAG_ACTIVITY_NEW_TASK lets the launch
            // work even when LocalContext is not an Activity.
            TextButton(onClick = {
                runCatching {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(ODOT_PORTAL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }) { Text("Get a key", fontSize = 12.sp) }
        }
    }
    // Colors the message by prefix. Both local outcome texts begin with "Key" and render in the
    // normal color. Any other text, such as an error returned by onSave, renders amber unless it
    // also begins with "Key".
    message?.let {
        Text(it, style = MonoSmall.copy(color = if (it.startsWith("Key")) Tac.text else Tac.amber,
            fontSize = 10.sp))
    }
    Text(
        "Then turn on Map → Layers → Traffic layer → Oregon. Data courtesy of " +
            "ODOT / TripCheck.com; EzRadar is not affiliated with or endorsed by ODOT or TripCheck.",
        style = MonoSmall.copy(fontSize = 10.sp),
    )
}

/**
 * Shown under the Oregon switch when no Oregon key is saved.
 */
internal const val OREGON_NO_KEY = "Oregon needs your own free TripCheck Data key: add it in About → Advanced. " +
    "Until then nothing is sent to ODOT."

/**
 * Opened by the "Get a key" button in OregonKeySection.
 */
internal const val ODOT_PORTAL = "https://apiportal.odot.state.or.us/product/tripcheck-data-api"
/**
 * Shown under the Connecticut switch when keys.ct reports no saved key.
 */
internal const val CT_NO_KEY = "Connecticut needs your own free CTroads developer key: " +
    "add it in About → Advanced. Until then nothing is sent to ctroads.org."
/**
 * Passed as the Connecticut form's portal URL and quoted in its sign-up note, together with
 * CT_REGISTER.
 */
internal const val CT_PORTAL = "https://ctroads.org/developers/doc"
internal const val CT_REGISTER = "https://ctroads.org/my511/register"

/**
 * Shown whenever Minnesota traffic is on, since Minnesota takes no key.
 */
internal const val MN_NOTE = "No key needed. RTMC incidents every 2 min " +
    "(mostly Twin Cities metro and major highways), work zones every 10 min, " +
    "camera list once a day. Statewide 511MN events need a MnDOT / Castle Rock " +
    "data-feed account, which EzRadar does not have. Use “Go to Minnesota” on " +
    "the map. EzRadar is not affiliated with or endorsed by MnDOT or 511MN."

/**
 * Shown under the New York switch when keys.ny reports no saved key.
 */
internal const val NY_NO_KEY = "New York needs your own 511NY developer key: add it " +
    "in About → Advanced. Until then nothing is sent to 511ny.org."

/**
 * Passed as the New York form's portal URL.
 */
internal const val NY_PORTAL = "https://511ny.org"

/**
 * Shared developer-key section for CTroads and 511NY. Per-state copy is
 * passed in by the callers below.
 */
@Composable
internal fun DeveloperKeySection(
    title: String,
    body: String,
    emptyHint: String,
    fieldLabel: String,
    fieldDesc: String,
    portalUrl: String,
    portalLabel: String,
    afterNote: String,
    status: KeyStatus,
    onSave: (String) -> String?,
    onRemove: () -> Unit,
    startEditing: Boolean = false,
    initialDraft: String = "",
) {
    val ctx = LocalContext.current
    // Follows the same state rules as OregonKeySection: editing is re-keyed on status.saved, while
    // draft and message are unkeyed. The caller supplies all the wording, so the Connecticut and
    // New York forms differ only in text and portalUrl.
    var editing by remember(status.saved) { mutableStateOf(startEditing || !status.saved) }
    var draft by remember { mutableStateOf(initialDraft) }
    var message by remember { mutableStateOf<String?>(null) }

    Text(title, color = Tac.text, fontSize = 14.sp)
    Text(body, style = MonoSmall.copy(fontSize = 10.sp))
    // Unlike the Oregon form, the saved view shows status.length. For example, a saved
    // 32-character key reads "(32 characters, encrypted on this phone)".
    if (status.saved && !editing) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .semantics { contentDescription = "$title saved, hidden" },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Saved ••••••••••••••••" + " (${status.length} characters, encrypted on this phone)",
                modifier = Modifier.weight(1f),
                style = MonoSmall,
            )
            TextButton(onClick = { editing = true; draft = ""; message = null }) { Text("Replace") }
            TextButton(onClick = { onRemove(); message = "Key removed from this phone." }) { Text("Remove") }
        }
        // status.error is shown only while the saved view is up; the editing view does not display
        // it.
        status.error?.let { Text(it, style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp)) }
    } else {
        // The hint appears only when nothing is saved; replacing an existing key shows the field
        // without it.
        if (!status.saved) Text(emptyHint, style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp))
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it; message = null },
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = fieldDesc },
            label = { Text(fieldLabel) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Same success contract as the Oregon form: null from onSave clears the draft and
            // leaves editing, and non-null is shown as the error.
            Button(
                onClick = { message = onSave(draft) ?: run { draft = ""; editing = false; "Key saved (encrypted)." } },
                enabled = draft.isNotBlank(),
            ) { Text("Save key") }
            if (status.saved) TextButton(onClick = { editing = false; draft = "" }) { Text("Cancel") }
            Spacer(Modifier.weight(1f))
            // Same guarded launch as the Oregon form, using the caller's portalUrl.
            TextButton(onClick = {
                runCatching {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(portalUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }) { Text(portalLabel, fontSize = 12.sp) }
        }
    }
    // Same prefix rule: texts beginning with "Key" use the normal color, and everything else is
    // amber.
    message?.let {
        Text(it, style = MonoSmall.copy(color = if (it.startsWith("Key")) Tac.text else Tac.amber,
            fontSize = 10.sp))
    }
    Text(afterNote, style = MonoSmall.copy(fontSize = 10.sp))
}

/**
 * Supplies the Connecticut text for DeveloperKeySection. All state and save/remove behavior comes
 * from there, and the callbacks, startEditing and initialDraft pass through unchanged.
 */
@Composable
internal fun ConnecticutKeySection(
    status: KeyStatus,
    onSave: (String) -> String?,
    onRemove: () -> Unit,
    startEditing: Boolean = false,
    initialDraft: String = "",
) {
    DeveloperKeySection(
        title = "CTroads key (use my own key)",
        body = "CTroads documents a free developer API for mobile traffic apps " +
            "(10 calls per 60 seconds). EzRadar ships without a key and does not sign up for you. " +
            "Create a CTroads account, request a developer key, and read the terms at signup " +
            "(the website terms also restrict redistributing site content without CTDOT's written consent). " +
            "Your key is encrypted on this phone, never shown, never logged, and is only sent as " +
            "the official `key` query parameter to ctroads.org.",
        emptyHint = "No key saved: the Connecticut layer shows “add key in Advanced” and sends nothing to ctroads.org.",
        fieldLabel = "Paste your CTroads developer key",
        fieldDesc = "CTroads developer key, hidden",
        portalUrl = CT_PORTAL,
        portalLabel = "Get a key",
        afterNote = "Sign-up: $CT_REGISTER then request a key from $CT_PORTAL (free; " +
            "account required). Then turn on Map → Layers → Traffic layer → Connecticut. " +
            "Use “Go to Connecticut” on the map. EzRadar is not affiliated with or endorsed by CTDOT or CTroads.",
        status = status,
        onSave = onSave,
        onRemove = onRemove,
        startEditing = startEditing,
        initialDraft = initialDraft,
    )
}

/**
 * Supplies the New York text for DeveloperKeySection, with the same pass-through of callbacks and
 * initial state.
 */
@Composable
internal fun NewYorkKeySection(
    status: KeyStatus,
    onSave: (String) -> String?,
    onRemove: () -> Unit,
    startEditing: Boolean = false,
    initialDraft: String = "",
) {
    DeveloperKeySection(
        title = "511NY key (use my own key)",
        body = "511NY's developer feed needs a free key after NYSDOT approves a Developer Access Agreement. " +
            "EzRadar ships without a key and does not request one for you. " +
            "Create a 511NY account, ask for developer access, and read the agreement. " +
            "After the 2026 511x website cutover, the old public /api addresses return the website; " +
            "NYSDOT emails the current feed address with approval. EzRadar will try the " +
            "documented 511ny.org/api URLs with your key and will say so if they still return " +
            "the website — it does not contact any other host. " +
            "Your key is encrypted on this phone, never shown, never logged, and is only sent " +
            "as the official `key` query parameter to 511ny.org.",
        emptyHint = "No key saved: the New York layer shows “add key in Advanced” and sends nothing to 511ny.org.",
        fieldLabel = "Paste your 511NY developer key",
        fieldDesc = "511NY developer key, hidden",
        portalUrl = NY_PORTAL,
        portalLabel = "Open 511NY",
        afterNote = "Sign-up is on 511ny.org (free; approval required; no fee published). " +
            "Then turn on Map → Layers → Traffic layer → New York. " +
            "Use “Go to New York” on the map. EzRadar is not affiliated with or endorsed by " +
            "NYSDOT or 511NY.  Display “powered by 511NY” with a link to 511ny.org, " +
            "as historical 511NY agreement language required.",
        status = status,
        onSave = onSave,
        onRemove = onRemove,
        startEditing = startEditing,
        initialDraft = initialDraft,
    )
}

/**
 * "Go to [state]" chips for the map: California plus each enabled state. A chip
 * hands the state's name, bounds and pan focus to [onGo]; Connecticut and New
 * York use the east focus, Minnesota the midwest one.
 */
@Composable
internal fun GoToStateChips(
    p: OnlinePrefs,
    modifier: Modifier = Modifier,
    onGo: (name: String, box: GeoBox, focus: PanFocus) -> Unit,
) {
    // Early return: when out-of-state layers are off, no row is emitted at all, not even the
    // California chip.
    if (!p.outOfStateOn) return
    // Modifier order matters here. The start padding comes before the background, so the tinted
    // rounded panel is inset. horizontalScroll comes before the inner padding, so the chips scroll
    // inside the panel when more are enabled than fit.
    Row(
        modifier.padding(start = 8.dp).fillMaxWidth().background(
            Tac.bg.copy(alpha = 0.92f),
            RoundedCornerShape(6.dp),
        )
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp)
            .semantics { contentDescription = "Go to state" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("GO TO", style = MonoSmall.copy(fontSize = 9.sp), modifier = Modifier.padding(end = 4.dp))
        // California is always offered, and its bounds are built inline, while the other states
        // take theirs from StateBoxes.
        TextButton(onClick = {
            onGo("California", GeoBox(32.45, 42.05, -124.55, -114.05), PanFocus.WEST)
        }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { Text("CA", fontSize = 10.sp) }
        // Each remaining chip depends only on that state's switch, not on trafficOn or the camera
        // switches. Washington and Idaho are keyed on their work-zone flags, since those are their
        // only switches.
        if (p.oregon) {
            TextButton(onClick = {
                onGo("Oregon", StateBoxes.OREGON, PanFocus.WEST)
            }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { Text("OR", fontSize = 10.sp) }
        }
        if (p.waWz) {
            TextButton(onClick = {
                onGo("Washington", StateBoxes.WASHINGTON, PanFocus.WEST)
            }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { Text("WA", fontSize = 10.sp) }
        }
        if (p.idWz) {
            TextButton(onClick = {
                onGo("Idaho", StateBoxes.IDAHO, PanFocus.WEST)
            }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { Text("ID", fontSize = 10.sp) }
        }
        if (p.connecticut) {
            TextButton(onClick = {
                onGo("Connecticut", StateBoxes.CONNECTICUT, PanFocus.EAST)
            }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { Text("CT", fontSize = 10.sp) }
        }
        if (p.newYork) {
            TextButton(onClick = {
                onGo("New York", StateBoxes.NEW_YORK, PanFocus.EAST)
            }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)) { Text("NY", fontSize = 10.sp) }
        }
        if (p.minnesota) {
            TextButton(
                onClick = { onGo("Minnesota", StateBoxes.MINNESOTA, PanFocus.MIDWEST) },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
            ) { Text("MN", fontSize = 10.sp) }
        }
    }
}

/**
 * Fetches and shows one official camera still through [oregonCamStillRequest],
 * with a manual Refresh that fetches it again. A failed fetch shows a notice
 * in place of the image.
 */
@Composable
internal fun OregonCamStill(
    url: String,
    purpose: com.dalrono.signal.online.Purpose =
        com.dalrono.signal.online.Purpose.OREGON_CAM_IMAGE,
    caption: String = "Camera courtesy of ODOT (TripCheck.com)",
    offText: String = "Camera stills are off (Live camera views or the cameras switch).",
    loadingText: String = "Loading still…",
    contentDesc: String = "Official camera still",
) {
    // All three are keyed on url, so switching cameras clears the old image and error and resets
    // the reload counter to 0.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var error by remember(url) { mutableStateOf<String?>(null) }
    var reloadCount by remember(url) { androidx.compose.runtime.mutableIntStateOf(0) }

    // Restarts whenever url or reloadCount changes. Compose cancels the previous run, so a quick
    // second Refresh supersedes a fetch still in flight. The request runs on Dispatchers.IO, and
    // the state writes happen back in the effect's own context.
    androidx.compose.runtime.LaunchedEffect(url, reloadCount) {
        // Clears only the error. The previous image is kept, so during a Refresh the old still
        // stays on screen until the result arrives.
        error = null
        // NotModified leaves image and error as they are. Fail sets error but not image, so an
        // earlier still stays on screen and the error text stays hidden, because the Box shows the
        // image whenever one exists. OFF maps to the caller's offText, and other failures show the
        // result's own message.
        when (
            val r = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                oregonCamStillRequest(url, purpose)
            }
        ) {
            is com.dalrono.signal.online.NetResult.Ok -> {
                // decodeByteArray returns null for bytes it cannot decode, and runCatching turns
                // any thrown exception into null as well. Either way the image is cleared and
                // BAD_DATA's text is shown.
                image = runCatching { BitmapFactory.decodeByteArray(r.body, 0, r.body.size)?.asImageBitmap() }
                    .getOrNull()
                if (image == null) error = com.dalrono.signal.online.NetError.BAD_DATA.text
            }
            is com.dalrono.signal.online.NetResult.NotModified -> Unit
            is com.dalrono.signal.online.NetResult.Fail ->
                error = if (r.error == com.dalrono.signal.online.NetError.OFF) offText else r.message
        }
    }

    // A 4:3 frame on black. ContentScale.Fit keeps the still's proportions and letterboxes an
    // image of any other shape inside the frame.
    Box(
        modifier = Modifier.fillMaxWidth()
            .aspectRatio(4f / 3f)
            .background(Color.Black, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local val because a delegated state property cannot be smart-cast to
        // non-null.
        val bmp = image
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = contentDesc,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // With no image, shows the error in amber if one is set, and otherwise the loading
            // text in gray.
            Text(
                error ?: loadingText,
                style = MonoSmall.copy(color = if (error != null) Tac.amber else Tac.gray),
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            caption,
            style = MonoSmall.copy(fontSize = 9.sp),
            modifier = Modifier.weight(1f),
        )
        // Only increments the counter; the LaunchedEffect keyed on it does the refetch.
        TextButton(onClick = { reloadCount++ }) { Text("Refresh", fontSize = 11.sp) }
    }
}
