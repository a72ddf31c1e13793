/*
 * Renders a stateless, scrollable screen that explains why scanning needs location and
 * nearby-device access, shows whether location services are on and whether each listed permission
 * is granted, and passes button taps to the three callbacks. It never requests permissions or
 * reads the system itself, so the caller must supply fresh states and locationOn values, for
 * example after a permission result, for the screen to change.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PermissionScreen(
    states: List<Pair<String, Boolean>>,
    locationOn: Boolean,
    onGrant: () -> Unit,
    onOpenLocation: () -> Unit,
    onOpenAppSettings: () -> Unit,
) {
    // verticalScroll comes before padding, so the 20 dp padding scrolls with the content, and
    // spacedBy puts 12 dp only between the children, not at the top or bottom.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("EZRADAR", color = Tac.green, style = MaterialTheme.typography.titleLarge)
        Text("Before scanning", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Android treats Wi-Fi and Bluetooth scan results as location data. " +
                "EzRadar needs:",
            style = MonoBody,
        )
        Text(
            "• Precise location — required by Android to return Wi-Fi scan results at all.\n" +
                "• Nearby Wi-Fi devices (Android 13+) and Bluetooth scan/connect (Android 12+).\n" +
                "• Notifications — for the persistent 'observing' notification and watch alerts.\n" +
                "\nEzRadar only listens and stores everything on this phone. Its only network use is " +
                "the optional Online features (Caltrans live cameras, official traffic), which you can " +
                "switch off in About.",
            style = MonoBody,
        )

        SectionCard("Location services") {
            Text(
                if (locationOn) "Location services are ON."
                else "Location services are OFF. Wi-Fi scans will return nothing until you turn them on " +
                    "(Quick Settings → Location).",
                color = if (locationOn) Tac.green else Tac.red,
                style = MonoBody,
            )
            // The turn-on button shows only while location is off, so the card holds just the
            // green ON line once locationOn is true.
            if (!locationOn) {
                OutlinedButton(onClick = onOpenLocation) { Text("Turn on location") }
            }
        }

        SectionCard("Permissions") {
            // Each pair gives one row in list order, with its name and a green or amber status,
            // and an empty list gives no rows at all.
            states.forEach { (name, granted) ->
                KV(name, if (granted) "granted" else "not granted",
                    if (granted) Tac.green else Tac.amber)
            }
        }

        // Grant all only calls onGrant, and the caller decides which permissions that asks for.
        Button(onClick = onGrant, modifier = Modifier.fillMaxWidth()) {
            Text("Grant all")
        }
        TextButton(onClick = onOpenAppSettings) { Text("Open app settings") }

        Text(
            "Android throttles Wi-Fi scans: about 4 scans per 2 minutes while the app is in the " +
                "foreground, and roughly 1 scan per 30 minutes in the background. " +
                "Between scans EzRadar shows the OS's cached results (and any scans other apps trigger).",
            style = MonoSmall,
        )
    }
}
