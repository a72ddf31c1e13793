/*
 * Renders the radar-detector interface as Compose composables: a compact entry card and an alert
 * banner for use on other screens, a static band reference, and the full detector screen. Each one
 * only reads the LinkState, RadarNotice and log list that the caller passes in and reports taps
 * through lambdas, so what they show changes only when the caller supplies new values.
 * DetectorScreen takes its handlers as one DetectorActions object and places RadarBandsReference
 * inside one of its cards. Colors and text styles come from the shared Tac, MonoBody and MonoSmall
 * values.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrono.signal.detector.DetectorKind
import com.dalrono.signal.detector.LinkState
import com.dalrono.signal.detector.RadarBand
import com.dalrono.signal.detector.RadarNotice
import com.dalrono.signal.detector.SimulatedDetector

/** Radar-detector entry point card; tap calls [onOpen]. */
@Composable
fun DetectorEntryCard(
    link: LinkState,
    notice: RadarNotice,
    onOpen: () -> Unit,
) {
    // Modifier order matters here: the outer padding insets the border from the edges, clickable
    // follows the border so the whole bordered area takes taps, and the inner padding spaces the
    // content inside the border while staying inside the click target.
    Row(
        Modifier
            .fillMaxWidth().padding(horizontal = 12.dp)
            .border(1.dp, Tac.panel2, RoundedCornerShape(8.dp))
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is green only for Connected or Simulated links, and every other state,
        // including Searching, shows gray; its description is null because the text beside it
        // already names the link.
        Icon(
            Icons.Filled.Bluetooth,
            contentDescription = null,
            tint = if (link is LinkState.Connected || link is LinkState.Simulated) Tac.green else Tac.gray,
        )
        // weight(1f) gives the text column whatever width the icon and the trailing label leave,
        // which keeps "Open ›" at the right edge.
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text("Radar detector link (Bluetooth)", color = Tac.green, fontWeight = FontWeight.Bold)
            // An active notice takes precedence over the link status: a Connected link with an
            // active notice shows notice.title in red instead of link.text.
            Text(
                if (notice.active) notice.title else link.text,
                color = if (notice.active) Tac.red else Tac.gray,
                fontSize = 12.sp,
            )
        }
        Text("Open ›", color = Tac.green)
    }
}

/**
 * Radar notice banner.
 * Rendered only while `n.active`; tap calls [onOpen].
 */
@Composable
fun RadarInUseBanner(n: RadarNotice, onOpen: () -> Unit) {
    // Returning early emits nothing, so callers can place the banner without checking the notice
    // themselves.
    if (!n.active) return
    // Amber marks notices from simulated scenarios and red marks real ones, so test alerts look
    // different from detector reports.
    val bg = if (n.simulated) Tac.amber else Tac.red
    // The semantics description joins title and body, so a screen reader announces the whole alert
    // as one item even when the body is cut to three visible lines.
    Column(
        Modifier
            .fillMaxWidth().background(bg)
            .clickable(onClick = onOpen)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .semantics { contentDescription = "${n.title}. ${n.body}" },
    ) {
        // Title and body are drawn in Tac.bg on top of the colored banner background.
        Text(n.title.uppercase(), color = Tac.bg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(n.body, color = Tac.bg, fontSize = 11.sp, maxLines = 3)
    }
}

/**
 * Radar-band reference list.
 * Informational only.
 */
@Composable
fun RadarBandsReference(modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(
            "Your phone cannot detect police radar or laser. Its radios don't receive X, K or Ka band radar, " +
                "and its camera isn't a lidar receiver. EzRadar shows a radar alert only when a separate Bluetooth " +
                "radar detector you've linked reports one.",
            color = Tac.amber,
            fontWeight = FontWeight.SemiBold,
            style = MonoBody,
        )
        Spacer(Modifier.height(6.dp))
        // Every RadarBand entry except UNKNOWN is listed in declaration order, each as a "label ·
        // range" line followed by its note.
        RadarBand.entries.filter { it != RadarBand.UNKNOWN }.forEach { band ->
            Text("${band.label} · ${band.range}", color = Tac.text, fontWeight = FontWeight.SemiBold, style = MonoBody)
            Text(band.note, style = MonoSmall, modifier = Modifier.padding(bottom = 6.dp))
        }
        Text(
            "Radar detectors are illegal in Virginia, Washington DC and in all commercial vehicles over 10,000 lb, " +
                "and on US military bases; radar jammers are illegal everywhere in the US (FCC). Check your state's rules. " +
                "Laser jammers are illegal in several states.",
            style = MonoSmall,
        )
        Text(
            "Bands: FCC 47 CFR 90.103 radiolocation allocations. Lidar wavelength: manufacturer specs for police lidar (Class 1 laser, ~904 nm).",
            style = MonoSmall.copy(fontSize = 10.sp),
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** Radar detector screen. Connection actions go through [a]. */
@Composable
fun DetectorScreen(link: LinkState, notice: RadarNotice, log: List<String>, a: DetectorActions) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Radar detector link", Modifier.weight(1f), color = Tac.green, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(a.onClose) { Text("✕") }
        }
        Text(
            "EzRadar can show alerts from a separate radar detector you own, over Bluetooth. " +
                "The phone itself cannot detect radar or laser.",
            color = Tac.amber,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))

        // Status card.
        SectionCard("Status") {
            // Only a Failed link turns the status text amber; every other state uses the normal
            // text color.
            val statusColor = if (link is LinkState.Failed) Tac.amber else Tac.text
            Text(
                link.text,
                color = statusColor,
                style = MonoBody,
                modifier = Modifier.semantics { contentDescription = "Detector status: ${link.text}" },
            )
            // The notice block appears when an alert is active or when a real or simulated
            // detector is linked, so a Connected link without an active alert still shows
            // notice.title and body, with the title in green.
            if (notice.active || link is LinkState.Connected || link is LinkState.Simulated) {
                Spacer(Modifier.height(4.dp))
                Text(
                    notice.title,
                    color = if (notice.active) Tac.red else Tac.green,
                    fontWeight = FontWeight.Bold,
                    style = MonoBody,
                )
                Text(notice.body, style = MonoSmall)
            }
            // Disconnect appears for every state except NoDetector and Failed, including Searching
            // and Simulated, so a scan in progress or a running simulation can be stopped through
            // a.onStop.
            if (link !is LinkState.NoDetector && link !is LinkState.Failed) {
                Button(
                    onClick = a.onStop,
                    colors = ButtonDefaults.buttonColors(containerColor = Tac.red),
                ) { Text("Disconnect") }
            }
        }

        // Link a detector card: one block per DetectorKind; only V1_GEN2 gets a
        // connect button, the others show a "Not supported" note.
        SectionCard("Link a detector") {
            // SIMULATED is left out here because the test card below covers it.
            DetectorKind.entries.filter { it != DetectorKind.SIMULATED }.forEach { k ->
                Text(k.label, color = if (k.supported) Tac.text else Tac.gray, fontWeight = FontWeight.SemiBold, style = MonoBody)
                Text(k.note, style = MonoSmall)
                if (k == DetectorKind.V1_GEN2) {
                    // No new scan while connected or already searching.
                    val canScan = link !is LinkState.Connected && link !is LinkState.Searching
                    // The button stays enabled in the Failed, NoDetector and Simulated states, so
                    // a scan can be started again after a failure or while a simulation runs.
                    Button(a.onLinkV1, Modifier.padding(vertical = 4.dp), enabled = canScan) { Text("Scan / connect (Bluetooth)") }
                } else {
                    Text("Not supported", color = Tac.amber, style = MonoSmall, modifier = Modifier.padding(bottom = 8.dp))
                }
            }
            Text(
                "Not yet tested with a real detector. Turn the detector's Bluetooth on first; " +
                    "Android will ask for Nearby devices permission if needed. " +
                    "Only one app can use the V1's Bluetooth at a time (close JBV1 / V1Driver first).",
                style = MonoSmall.copy(fontSize = 10.sp),
            )
        }

        // Test-mode buttons, one per simulated scenario.
        SectionCard("Test without a detector") {
            // The note of SIMULATED, the entry left out of the card above, heads this card.
            Text(DetectorKind.SIMULATED.note, style = MonoSmall)
            // There is one button per key of SimulatedDetector.scenarios, in the map's key order.
            // The key serves as both the button label and the argument to a.onSimulate, so adding
            // a scenario adds a button without any change here.
            SimulatedDetector.scenarios.keys.forEach { name ->
                OutlinedButton(
                    onClick = { a.onSimulate(name) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                ) { Text("TEST: $name", fontSize = 12.sp) }
            }
        }

        // Band reference.
        SectionCard("Radar bands (reference only)") {
            RadarBandsReference()
        }

        // Link log: last 10 lines.
        if (log.isNotEmpty()) {
            SectionCard("Link log (this session)") {
                log.takeLast(10).forEach { line ->
                    Text(line, style = MonoSmall.copy(fontSize = 10.sp))
                }
            }
        }
    }
}
