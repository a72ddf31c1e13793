/*
 * Turns a list of DeviceView records into a CSV table, a JSON document or a plain-text debrief,
 * each optionally in safe mode with addresses, names and nicknames redacted. It then hands the
 * result off as a shared file, a clipboard entry or shared text. csv and json both build each
 * record through row in cols order, so the two formats always carry the same fields. shareFile
 * writes the chosen format under filesDir/exports and exposes it through FileProvider before
 * opening the share chooser.
 */
package com.dalrono.signal.export

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.dalrono.signal.scan.AlertPolicy
import com.dalrono.signal.scan.AlertState
import com.dalrono.signal.scan.Category
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.EvidenceBuilder
import com.dalrono.signal.scan.PriorityVendors
import com.dalrono.signal.scan.SafeRedact
import com.dalrono.signal.scan.ScanAlerts
import com.dalrono.signal.scan.WifiUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** CSV/JSON log export + the plain-text debrief summary. No network. */
object Exporter {
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
    private val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    /**
     * Timestamps of zero or less come out as an empty cell, so unset first/last-seen times stay
     * blank.
     */
    private fun t(ms: Long): String = if (ms > 0) iso.format(Date(ms)) else ""

    /**
     * The order here must match the order of values built in row; json pairs them with zip, which
     * stops at the shorter list, so any mismatch shifts or drops fields.
     */
    private val cols = listOf(
        "radio", "address", "name", "vendor", "oui_prefix", "category", "alert",
        "randomized", "first_seen", "last_seen", "seen_count", "last_rssi", "best_rssi",
        "frequency_mhz", "channel", "band", "security",
        "ble_company_id", "ble_company", "service_uuids", "possible_tracker", "nickname",
        "priority", "oui_prefix_bits", "confidence", "alert_eligible", "evidence",
    )

    /**
     * Safe mode redacts only address, name and nickname; vendor and OUI prefix are kept.
     * Frequency, channel and band are left empty when frequency or channel is 0 or less. The
     * company id is left empty when negative and otherwise zero-padded hex, so 76 becomes 0x004C.
     * Prefix bits of 0 or less are left empty.
     */
    private fun row(v: DeviceView, safe: Boolean, alerts: ScanAlerts = ScanAlerts()): List<String> {
        val d = v.d
        val e = EvidenceBuilder.of(v, alerts)
        val address = if (safe) SafeRedact.mac(d.address, d.ouiPrefix, d.randomized) else d.address
        val name = if (safe) SafeRedact.name(d.name) else d.name
        val nick = if (safe) SafeRedact.nickname(v.nickname) else v.nickname
        return listOf(
            d.radio, address, name, d.vendor, d.ouiPrefix, v.category.label, e.alertKind.name,
            d.randomized.toString(), t(d.firstSeen), t(d.lastSeen), d.seenCount.toString(),
            d.lastRssi.toString(), d.bestRssi.toString(), if (d.frequency > 0) d.frequency.toString() else "",
            if (d.channel > 0) d.channel.toString() else "", if (d.frequency > 0) WifiUtil.band(d.frequency) else "", d.security,
            if (d.manufacturerId >= 0) String.format("0x%04X", d.manufacturerId) else "", d.manufacturerName,
            d.serviceUuids, d.tracker, nick, e.isPriority.toString(), if (e.prefixBits > 0) e.prefixBits.toString() else "",
            e.confidence.label, e.alertEligible.toString(), e.source,
        )
    }

    /**
     * A field is quoted only when it holds a comma, quote, CR or LF, and inner quotes are doubled:
     * a"b,c becomes "a""b,c".
     */
    private fun esc(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    fun csv(list: List<DeviceView>, safe: Boolean = false, alerts: ScanAlerts = ScanAlerts()): String = buildString {
        // The safe-mode notice comes before the column header and starts with #, so a CSV reader
        // has to skip it before the header row.
        if (safe) append("# SAFE MODE: addresses, names and nicknames redacted (OUI kept). Vendor match is not identification.\n")
        append(cols.joinToString(",")).append('\n')
        list.forEach { v -> append(row(v, safe, alerts).joinToString(",") { esc(it) }).append('\n') }
    }

    fun json(list: List<DeviceView>, safe: Boolean = false, alerts: ScanAlerts = ScanAlerts()): String {
        val arr = JSONArray()
        // Every field is stored as a JSON string, numbers and booleans included, because row
        // returns strings.
        list.forEach { v -> val row = row(v, safe, alerts); arr.put(JSONObject().apply { cols.zip(row).forEach { (k, x) -> put(k, x) } }) }
        return JSONObject()
            .put("app", "EzRadar").put("build", buildId())
            .put("exported_at", t(System.currentTimeMillis()))
            .put("count", list.size).put("safe_mode", safe)
            .put("note", if (safe) "SAFE MODE: addresses, names and nicknames redacted (OUI kept). A vendor match is not identification."
                         else "A manufacturer match is not proof of law enforcement or who operates a device.")
            .put("devices", arr)
            .toString(2)
    }

    fun buildId(): String = "0.18.0 (6b4786bb 20261119-2302Z)"

    /** Plain-text summary of the log. */
    fun debrief(list: List<DeviceView>, now: Long = System.currentTimeMillis(), safe: Boolean = false, alerts: ScanAlerts = ScanAlerts()): String {
        val wifi = list.filter { it.isWifi }
        val ble = list.filter { !it.isWifi }
        // Only entries last seen less than 15 minutes (900,000 ms) before now count as recent;
        // exactly 15 minutes ago is excluded.
        val recent = list.filter { now - it.d.lastSeen < 15 * 60_000L }
        return buildString {
            appendLine("EzRadar debrief — ${t(now)}")
            appendLine("Build ${buildId()}")
            if (safe) appendLine("SAFE MODE: addresses, SSIDs/names and nicknames redacted (OUI kept; a short hash distinguishes rows).")
            // Guarded because minOf and maxOf throw on an empty list.
            if (list.isNotEmpty()) appendLine("Log span: ${t(list.minOf { it.d.firstSeen })} → ${t(list.maxOf { it.d.lastSeen })}")
            appendLine("Logged: ${list.size} (Wi-Fi ${wifi.size}, BLE ${ble.size}); seen in last 15 min: ${recent.size}")
            // Eligibility comes from AlertPolicy with the given alerts, so this count can differ
            // from the Watch list below.
            val alertable = list.count { AlertPolicy.shouldAlert(it, alerts) }
            appendLine("Alert-eligible (Watch or opt-in Fleet / Priority; Mute excluded): $alertable")
            appendLine("Randomized/locally-administered MACs: ${list.count { it.d.randomized }}")
            append("By manufacturer category: ")
            append(Category.entries.joinToString(", ") { c -> "${c.label} ${list.count { it.category == c }}" })
            appendLine()
            val watch = list.filter { it.decision.state == AlertState.WATCH }
            appendLine("\nWatch matches (${watch.size}):")
            // Each section header shows the full count, but the list is sorted newest-first and
            // cut to 20 entries.
            watch.sortedByDescending { it.d.lastSeen }.take(20).forEach { appendLine("  • ${line(it, safe)}") }
            val fleet = list.filter { it.category == Category.FLEET }
            appendLine("\nFleet / cellular-router vendors (${fleet.size}):")
            fleet.sortedByDescending { it.d.lastSeen }.take(20).forEach { appendLine("  • ${line(it, safe)}") }
            val priority = list.filter { PriorityVendors.matches(it.d.vendor) }
            appendLine("\nPriority / public-safety vendor-name matches (${priority.size}):")
            priority.sortedByDescending { it.d.lastSeen }.take(20).forEach { appendLine("  • ${line(it, safe)}") }
            // Tracker patterns are taken only from BLE entries with a non-empty tracker label and
            // are ranked by how often they were seen.
            val trackers = ble.filter { it.d.tracker.isNotEmpty() }
            appendLine("\nPossible tracker patterns (${trackers.size}):")
            trackers.sortedByDescending { it.d.seenCount }.take(20).forEach { appendLine("  • ${it.d.tracker}: ${line(it, safe)}") }
            appendLine("\nStrongest now:")
            // Ranks recent entries by latest RSSI, and only the top 10 are shown; -40 ranks above
            // -70.
            recent.sortedByDescending { it.d.lastRssi }.take(10).forEach { appendLine("  • ${line(it, safe)}") }
            appendLine("\nNote: a manufacturer match is not proof of law enforcement or surveillance. BLE addresses often rotate, so one device can appear as several entries.")
        }
    }

    private fun line(v: DeviceView, safe: Boolean): String {
        val d = v.d
        // The name is redacted first and only then falls back to (no name), so an empty redacted
        // name also shows the placeholder.
        val nm = (if (safe) SafeRedact.name(d.name) else d.name).ifEmpty { "(no name)" }
        val mac = if (safe) SafeRedact.mac(d.address, d.ouiPrefix, d.randomized) else d.address
        val who = if (v.isWifi) "WiFi" else "BLE"
        // The vendor falls back to the BLE manufacturer name, then to unknown vendor.
        val vendor = d.vendor.ifEmpty { d.manufacturerName.ifEmpty { "unknown vendor" } }
        return "$who $nm [$mac] $vendor ${d.lastRssi}dBm seen×${d.seenCount} last ${t(d.lastSeen)}"
    }

    private fun write(ctx: Context, ext: String, body: String): File {
        val dir = File(ctx.filesDir, "exports").apply { mkdirs() }
        // File names have one-second resolution, so two exports of the same format within one
        // second overwrite the same file.
        return File(dir, "signal-${stamp.format(Date())}.$ext").apply { writeText(body) }
    }

    fun shareFile(ctx: Context, list: List<DeviceView>, asJson: Boolean, safe: Boolean = false, alerts: ScanAlerts = ScanAlerts()) {
        val (ext, body) = if (asJson) "json" to json(list, safe, alerts) else "csv" to csv(list, safe, alerts)
        val f = write(ctx, ext, body)
        // getUriForFile throws if the exports directory is not covered by the provider registered
        // under the packageName.files authority.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        val share = Intent(Intent.ACTION_SEND)
            .setType(if (asJson) "application/json" else "text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, f.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets this start from a non-Activity context.
        ctx.startActivity(Intent.createChooser(share, "Share ${f.name}").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun copyDebrief(ctx: Context, text: String) {
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        // This replaces whatever clip is currently on the clipboard.
        cm.setPrimaryClip(ClipData.newPlainText("EzRadar debrief", text))
    }

    fun shareText(ctx: Context, text: String) {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        ctx.startActivity(Intent.createChooser(share, "Share debrief").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
