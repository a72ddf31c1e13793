/*
 * Shows a dialog of bundled radio scanner feeds and opens a chosen feed's page in another app.
 * ScannerFeedsDialog gets rows from ScannerFeeds.ranked for an optional location, lists them, and
 * passes a tapped feed to the caller through onOpen. openScannerFeed is a separate entry point
 * that checks a feed's url with ScannerFeeds.allowedUrl before launching a chooser.
 * ScannerFeedsNoticeDialog shows ScannerFeeds.NOTICE with accept and cancel callbacks. The file
 * keeps no state, so the caller decides which dialog is visible and whether the notice has been
 * accepted.
 */
package com.dalrono.signal.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrono.signal.ui.Tac
import com.dalrono.signal.ui.MonoSmall

/** Opens [ScannerFeed.url] through a chooser if the url is in the bundled list; shows a toast otherwise. */
fun openScannerFeed(ctx: Context, feed: ScannerFeed) {
    // The url is checked before any Intent is built, so a url not in the list never reaches
    // startActivity and ends at the toast and early return.
    if (!ScannerFeeds.allowedUrl(feed.url)) {
        Toast.makeText(ctx, "That link isn't in the bundled list.", Toast.LENGTH_SHORT).show()
        return
    }
    val view = Intent(Intent.ACTION_VIEW, Uri.parse(feed.url))
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity, such as an
    // application context.
    val chooser = Intent.createChooser(view, "Open ${feed.name}").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Any exception from startActivity becomes a short toast instead of propagating to the caller.
    runCatching { ctx.startActivity(chooser) }.onFailure {
        Toast.makeText(ctx, "No app is available to open this page.", Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun ScannerFeedsNoticeDialog(
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back or outside taps and the Cancel button both call onDismiss, so only the confirm button
    // reports acceptance.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAccept) { Text("I understand") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Third-party scanner links", fontWeight = FontWeight.Bold) },
        text = {
            Text(
                ScannerFeeds.NOTICE,
                style = MonoSmall.copy(color = Tac.gray),
            )
        },
    )
}

@Composable
fun ScannerFeedsDialog(
    lat: Double?,
    lon: Double?,
    fromLabel: String,
    onOpen: (ScannerFeed) -> Unit,
    onDismiss: () -> Unit,
) {
    // Rows are shown in exactly the order ranked returns; this dialog never re-sorts them.
    val rows = ScannerFeeds.ranked(lat, lon)
    // The bundled list counts as far away when even its nearest feed is more than 150 km off.
    val nearest = rows.mapNotNull { it.distanceM }.minOrNull()
    // Distances are in metres. A nearest row at 151000 gives true and one at exactly 150000 gives
    // false. When no row has a distance, for example without a location, nearest is null and far
    // stays false.
    val far = nearest != null && nearest > 150_000.0
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = { Text("Radio stations", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // A fix counts only when both coordinates are non-null; a latitude without a
                // longitude gets the no-GPS text.
                Text(
                    if (lat != null && lon != null)
                        "Nearest first from $fromLabel. Tap a row to open the page in your browser or scanner app. EzRadar does not play audio."
                    else
                        "No GPS fix yet \u2014 sorted by agency. Turn on Follow or move the map; we'll use your location or the map center.",
                    style = MonoSmall.copy(fontSize = 10.sp),
                )
                Text(
                    "Don't use this while driving. Third-party streams; may be delayed or offline. Live status is not checked here.",
                    style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
                )
                if (far) {
                    Text(
                        "The bundled list is Los Angeles County. Nothing in it is close to this location.",
                        style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp),
                    )
                }
                HorizontalDivider(Modifier.padding(horizontal = 0.dp, vertical = 6.dp), color = Tac.grid)
                // The 420 dp cap keeps the dialog bounded, and the LazyColumn scrolls through any
                // rows beyond that height.
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // LazyColumn keys must be unique, so feed.id must differ across all ranked
                    // rows.
                    items(rows, key = { it.feed.id }) { row ->
                        val feed = row.feed
                        // The whole row is the tap target, and it hands the feed to onOpen without
                        // any check of its own.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onOpen(feed) }
                                .padding(vertical = 7.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    feed.agency,
                                    modifier = Modifier.padding(end = 8.dp),
                                    style = MonoSmall.copy(color = Tac.green, fontWeight = FontWeight.Bold),
                                )
                                // weight(1f) gives the name whatever width the agency label
                                // leaves.
                                Text(
                                    feed.name,
                                    modifier = Modifier.weight(1f),
                                    color = Tac.text,
                                    fontSize = 13.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            val dist = ScannerFeeds.formatDistance(row.distanceM)
                            // listOfNotNull drops every null entry, and a blank distance becomes
                            // null first. For example, an empty distance, area "X", a null source
                            // and a kind with no label give just "X".
                            val meta = listOfNotNull(
                                dist.ifEmpty { null },
                                feed.area,
                                feed.source,
                                when (feed.kind) {
                                    // Only ARCHIVE and DIRECTORY add a label; every other kind
                                    // adds nothing.
                                    FeedKind.ARCHIVE -> "archive"
                                    FeedKind.DIRECTORY -> "directory"
                                    else -> null
                                },
                            )
                            Text(
                                meta.joinToString(" \u00b7 "),
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                                style = MonoSmall.copy(fontSize = 10.sp),
                            )
                        }
                        // A divider follows every row, including the last one.
                        HorizontalDivider(color = Tac.grid.copy(alpha = 0.5f))
                    }
                }
            }
        },
    )
}
