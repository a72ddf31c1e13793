/*
 * Renders a scrollable about-and-settings screen as a column of SectionCards: an intro with the
 * build id, the online-feature switches, three key editors and four static cards. Each key status
 * and the prefs come from an override parameter when one is given, or else from Online's flows.
 * Those flows are collected as Compose state, so the screen recomposes when they emit. Save and
 * remove callbacks write through Online only when no override is set. With injected prefs, switch
 * changes stay in local remembered state.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrono.signal.map.ConnecticutKeySection
import com.dalrono.signal.map.NewYorkKeySection
import com.dalrono.signal.map.OnlineSwitches
import com.dalrono.signal.map.OregonKeySection
import com.dalrono.signal.online.KeyStatus
import com.dalrono.signal.online.Online
import com.dalrono.signal.online.OnlinePrefs
import com.dalrono.signal.online.SaveResult

@Composable
fun AboutScreen(
    buildId: String,
    /** Injected prefs kept locally; null = Online.prefs. */
    prefs: OnlinePrefs? = null,
    /** Status override; null = Online.oregonKey.status. */
    keyOverride: KeyStatus? = null,
    /** Forces the Oregon key row into its edit state. */
    keyEditing: Boolean = false,
    keyText: String = "",
    /** Status override; null = Online.ctKey.status. */
    ctKeyOverride: KeyStatus? = null,
    /** Status override; null = Online.nyKey.status. */
    nyKeyOverride: KeyStatus? = null,
) {
    // All three key flows are collected even when an override is passed; the override only decides
    // which value is shown.
    val oregonState by Online.oregonKey.status.collectAsState()
    val oregonStatus = keyOverride ?: oregonState
    val ctState by Online.ctKey.status.collectAsState()
    val nyState by Online.nyKey.status.collectAsState()
    val ctStatus = ctKeyOverride ?: ctState
    val nyStatus = nyKeyOverride ?: nyState
    val livePrefs by Online.prefs.collectAsState()
    // remember seeds localPrefs from prefs only on first composition, so a later change to the
    // prefs argument is ignored. When prefs is null, localPrefs stays null until recomposition
    // replaces the screen.
    var localPrefs by remember { mutableStateOf(prefs) }
    // With prefs = null, online follows Online.prefs live; with injected prefs, it shows the local
    // copy that onChange edits.
    val online = localPrefs ?: livePrefs
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionCard("EzRadar") {
            Text(
                "Personal, passive Wi-Fi and Bluetooth LE observation. EzRadar " +
                    "listens to what the phone's OS already reports — it never " +
                    "connects, deauthenticates, probes, or transmits beyond the " +
                    "OS's normal scan.",
                style = MonoBody,
            )
            Spacer(Modifier.height(6.dp))
            // buildId is shown verbatim after the word Build, e.g. "Build 42".
            Text("Build $buildId", style = MonoSmall)
        }
        SectionCard("Online features (settings)") {
            // Injected prefs change only locally; otherwise changes persist.
            OnlineSwitches(
                prefs = online,
                onChange = { n ->
                    if (localPrefs != null) localPrefs = n else Online.update { n }
                },
                camList = Online.camList,
            )
            Text(
                "The map's Traffic layer (Layers button) uses the same " +
                    "master switch. Traffic speeds aren't available: EzRadar " +
                    "uses no official public speed feed, so it shows none.",
                style = MonoSmall,
            )
        }
        SectionCard("Advanced") {
            OregonKeySection(
                status = oregonStatus,
                onSave = { raw ->
                    // An overridden status never writes keys.
                    if (keyOverride == null) {
                        // Maps SaveResult to what OregonKeySection expects: null for Saved, or the
                        // Invalid reason string to display. When keyOverride is set, the lambda
                        // also returns null, which looks like success although nothing was
                        // written.
                        when (val r = Online.oregonKey.save(raw)) {
                            SaveResult.Saved -> null
                            is SaveResult.Invalid -> r.reason
                        }
                    } else null
                },
                onRemove = {
                    if (keyOverride == null) Online.oregonKey.clear()
                },
                startEditing = keyEditing,
                initialDraft = keyText,
            )
            Spacer(Modifier.height(16.dp))
            // Same override and save wiring as the Oregon row, using ctKeyOverride and
            // Online.ctKey. There is no startEditing or initialDraft here, so the section uses its
            // own defaults.
            ConnecticutKeySection(
                status = ctStatus,
                onSave = { raw ->
                    if (ctKeyOverride == null) {
                        // Saved gives null and Invalid gives its reason, matching the Oregon
                        // mapping.
                        when (val r = Online.ctKey.save(raw)) {
                            SaveResult.Saved -> null
                            is SaveResult.Invalid -> r.reason
                        }
                    } else null
                },
                onRemove = { if (ctKeyOverride == null) Online.ctKey.clear() },
            )
            Spacer(Modifier.height(16.dp))
            // Same wiring again, guarded by nyKeyOverride and backed by Online.nyKey.
            NewYorkKeySection(
                status = nyStatus,
                onSave = { raw ->
                    if (nyKeyOverride == null) {
                        // Same mapping: null on Saved, reason text on Invalid.
                        when (val r = Online.nyKey.save(raw)) {
                            SaveResult.Saved -> null
                            is SaveResult.Invalid -> r.reason
                        }
                    } else null
                },
                onRemove = { if (nyKeyOverride == null) Online.nyKey.clear() },
            )
        }
        // The last four cards receive prebuilt content values instead of trailing lambdas, so they
        // read none of this screen's local state or overrides.
        SectionCard("Important", content = importantCardContent)
        SectionCard("How to read it", content = howToReadCardContent)
        SectionCard("Radar bands (reference, not detection)", content = radarBandsCardContent)
        SectionCard("Data sources", content = dataSourcesCardContent)
    }
}
