/*
 * Provides the how-to-read help card as a ColumnScope composable lambda that renders a single Text
 * in MonoBody. The text explains how to read the scanner's displays: RSSI-based radar distance,
 * vendor categories, where alerts come from, randomized MACs, and the Possible-only badges for
 * radios, routers, followers and trackers.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The bullets are one concatenated string. Each segment ends in a newline except the last, so one
 * Text lays them out line by line without a list layout. To add a bullet, add a segment that
 * starts with the bullet character and keep the trailing newline on the segment before it. The hex
 * values quoted here are only shown to the user; nothing in this code matches on them.
 */
val howToReadCardContent: @Composable ColumnScope.() -> Unit = {
            Text(
                "• Radar distance is RSSI only (-30 dBm center, -100 dBm edge). Walls, bodies and antennas change RSSI a lot; it is not a range.\n" +
                    "• Categories (Fleet / Cellular, Infrastructure, Consumer, Custom) describe the IEEE assignee, not intent. A Priority badge is a tighter public-safety vendor-name list, still not identification.\n" +
                    "• Alerts come from your Watch rules, and — only if you turn them on in Rules — from Fleet or Priority vendor matches. Mute always wins. Category alone is not an alert.\n" +
                    "• RANDOM MAC = locally-administered bit (0x02) set. Phones randomize Wi-Fi MACs and most BLE devices rotate addresses.\n" +
                    "• FLOCK RADIO = Possible only. EzRadar doesn't detect ALPR cameras. It can flag a Possible Flock radio only when one broadcasts a known community-reported signature (Flock's IEEE MAC block, a Flock-XXXXXX hotspot, a Penguin / FS Ext Battery pack name, reported BLE service IDs). Researchers report current units mostly send Wi-Fi probe requests, which Android apps can't see, so most cameras show nothing. Never Detected, not enforcement.\n" +
                    "• VEHICLE ROUTER = Possible only. Cradlepoint, Sierra Wireless AirLink, Panasonic Connect and Harris gear is common in patrol cars, and just as common in buses, ambulances, utility trucks and businesses.\n" +
                    "• FOLLOWING YOU? = the same tracker address heard at several places while you moved (Rules › Tracker following you). Possible only, on-device, memory only. Also turn on Android's Unknown tracker alerts.\n" +
                    "• POSSIBLE TRACKER = advertisement pattern of Apple Find My (0x004C type 0x12), Tile (0xFEED/0xFEEC), Samsung SmartTag (0xFD5A) or Google Find My (0xFEAA 0x40/0x41). Phones and earbuds can emit these too.\n" +
                    "• Nearby scanner feeds (Map) are bundled links to public Broadcastify / OpenMHz web pages, sorted by your GPS or the map center. EzRadar does not play or embed audio and does not call those sites' APIs. Streams are third-party and may be delayed or offline. Don't use them while driving. LAMC 52.44 restricts listening to police radio in a vehicle in the City of Los Angeles without a permit.\n" +
                    "• Location services must be ON for Android to return Wi-Fi scan results (OS rule). Scans, recordings and your location never leave the phone unless you share an export; turn on Safe Mode (Rules or List) to redact addresses, names and nicknames in CSV, JSON and Debrief. The only network use is the Online features above.",
                style = com.dalrono.signal.ui.MonoBody,
            )
        }
