/*
 * Builds one text block for pasting into an AI chat: the fixed instructions, then a session
 * report. build keeps devices heard within the session window and writes the sections in order:
 * header and privacy state, verdict lists, place baseline and flags, clusters, and limits. Every
 * device mention goes through describe, tag, tagOf and name, so raw addresses and broadcast names
 * appear only when rawAddresses or safe allow. Verdicts come from the verdictOf lambda, which
 * defaults to VerdictCache.
 */
package com.dalrono.signal.export

import com.dalrono.signal.intel.Cluster
import com.dalrono.signal.intel.Flag
import com.dalrono.signal.intel.IntelSnapshot
import com.dalrono.signal.intel.Level
import com.dalrono.signal.intel.SignatureDb
import com.dalrono.signal.intel.Verdict
import com.dalrono.signal.intel.VerdictCache
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.SafeRedact

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "Copy for AI" prompt builder: instructions for the AI followed by a session report that
 * carries the build identifier, the redaction state, the evidence for each finding and the
 * limits of what the data can say.
 */
object AiDebrief {

    // Instruction text for the AI, placed at the top of the report.
    const val PROMPT =
        "You are helping me review a passive Wi-Fi / Bluetooth LE session recorded by the " +
        "EzRadar app on my phone.\n" +
        "The phone only listened to broadcasts that devices send to everyone; nothing was " +
        "connected to or decoded beyond public advertisement fields.\n" +
        "Please:\n" +
        "1. Summarise what kinds of devices were around and anything that stands out.\n" +
        "2. For each DETECTED item, accept it only for exactly what it says (a maker or " +
        "protocol is not a model, an owner or an agency). Treat POSSIBLE items as " +
        "unconfirmed clues and give benign explanations.\n" +
        "3. Look at the clusters and multi-place flags: which look like one person's or " +
        "one vehicle's gear travelling together, and which are probably coincidence " +
        "(shared commute, neighbours, my own devices)?\n" +
        "4. Suggest what I could re-check next time (walk away and back, a different " +
        "route, a different time).\n" +
        "Rules: do not try to identify any person, do not claim that police, ALPR / Flock " +
        "or cameras were detected, and say plainly when the data cannot answer a question. " +
        "Signal strength is not distance and the radar angle is not direction."

    /**
     * One formatter is shared by every ts call; it gives minute precision plus the default zone's
     * short name.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd HH:mm z", Locale.US)
    /**
     * A zero or negative timestamp prints a dash rather than a 1970 date.
     */
    private fun ts(ms: Long) = if (ms <= 0L) "—" else iso.format(Date(ms))

    /**
     * With raw set, the device's address is returned verbatim; otherwise the key is reduced to a
     * hashed tag.
     */
    fun tag(v: DeviceView, raw: Boolean): String =
        if (raw) v.d.address else tagOf(v.d.key)

    /**
     * Input is uppercased, the radio prefix is dropped and only hex digits are kept before
     * hashing, so "w:0a:1b:2c:3d:4e:5f" becomes "0A1B2C3D4E5F". The prefix must go first because
     * "B" is itself a hex digit and would otherwise change the hash.
     */
    fun tagOf(keyOrAddress: String): String {
        var s = keyOrAddress.uppercase(Locale.ROOT)
        // drop the "W:" / "B:" radio prefix of a device key
        if (s.length > 2 && s[1] == ':' && (s[0] == 'W' || s[0] == 'B')) s = s.substring(2)
        return "dev-" + SafeRedact.hash4(s.filter { it in '0'..'9' || it in 'A'..'F' })
    }

    /**
     * The result starts with a space so describe can append it directly; an empty name adds
     * nothing, Safe Mode goes through SafeRedact.name, and otherwise the name is quoted.
     */
    private fun name(v: DeviceView, safe: Boolean): String =
        if (v.d.name.isEmpty()) "" else if (safe) " " + SafeRedact.name(v.d.name) else " “${v.d.name}”"

    fun build(
        devices: List<DeviceView>,
        intel: IntelSnapshot,
        now: Long,
        buildId: String,
        safe: Boolean,
        rawAddresses: Boolean,
        sessionMs: Long = 2 * 60 * 60_000L,
        /** verdict lookup by device (defaults to the runtime cache) */
        verdictOf: ((DeviceView) -> Verdict?) = { VerdictCache.of(it.d) },
    ): String {
        // Only devices heard within sessionMs of now are reported; with the two-hour default, a
        // device last seen 7,200,001 ms ago is dropped.
        val window = devices.filter { now - it.d.lastSeen <= sessionMs }
        // byKey indexes all devices, not just the window, so flags and clusters can still describe
        // devices heard earlier.
        val byKey = devices.associateBy { it.d.key }

        val sb = StringBuilder()
        sb.append(PROMPT).append("\n\n")
        sb.append("=== EzRadar session report ===\n")
        sb.append("Generated ${ts(now)} · build $buildId\n")
        sb.append("Privacy: ").append(
            if (rawAddresses)
                "raw MAC addresses INCLUDED (user opted in)"
            else
                "MAC addresses replaced by dev-xxxx tags",
        ).append(if (safe) "; Safe Mode on (names and nicknames redacted)" else "; names shown as broadcast").append(".\n")
        // firstSeen is clamped to the window start, so a device first seen five hours ago moves
        // the start to now minus two hours. When the window is empty, now is used but not printed.
        val firstSeenMin: Long = if (window.isEmpty()) now else window.minOf { it.d.firstSeen.coerceAtLeast(now - sessionMs) }
        if (window.isNotEmpty()) sb.append("Window: ${ts(firstSeenMin)} → ${ts(window.maxOf { it.d.lastSeen })}\n")
        val wifi = window.count { it.isWifi }
        val randomized = window.count { it.d.randomized }
        // The BLE figure is simply everything that is not Wi-Fi.
        sb.append("Heard: ${window.size} identifiers (Wi-Fi $wifi, BLE ${window.size - wifi}); randomized addresses $randomized.\n")

        // Verdicts
        val withVerdict = window.mapNotNull { v -> verdictOf(v)?.let { v to it } }
        // DETECTED is sorted by rank, highest first, so the 25 kept are the strongest; POSSIBLE
        // keeps window order. Both headings show the full counts, not the capped ones.
        val detected = withVerdict.filter { it.second.level == Level.DETECTED }.sortedByDescending { it.second.rank }
        val possible = withVerdict.filter { it.second.level == Level.POSSIBLE }
        sb.append("\n--- Product-family signatures ---\n")
        sb.append("DETECTED (${detected.size}):\n")
        if (detected.isEmpty()) sb.append("  none\n")
        detected.take(25).forEach { (v, verdict) -> appendDevice(sb, v, verdict, safe, rawAddresses) }
        sb.append("POSSIBLE (${possible.size}):\n")
        if (possible.isEmpty()) sb.append("  none\n")
        possible.take(25).forEach { (v, verdict) -> appendDevice(sb, v, verdict, safe, rawAddresses) }
        // groupBy keeps families in order of first appearance; takeIf leaves out the line when no
        // device has a verdict.
        withVerdict.groupBy { it.second.family }.takeIf { it.isNotEmpty() }?.let { groups ->
            sb.append("By family: ").append(groups.entries.joinToString("; ") { (f, list) ->
                "${f.label} ${list.count { it.second.level == Level.DETECTED }} detected / " +
                    "${list.count { it.second.level == Level.POSSIBLE }} possible"
            }).append("\n")
        }

        // Place baseline + transition flags
        sb.append("\n--- Place baseline (learned on this phone) ---\n")
        // A null place yields the fallback sentence, and the details below are skipped.
        sb.append(intel.place?.summary ?: "Baseline not available (scanning off or baseline disabled).").append('\n')
        intel.place?.let { p ->
            if (p.place != null) {
                // usingCell picks which of the two wordings describes the fingerprint source.
                sb.append("Place #${p.place?.id}: ${p.anchorsHere} fixed access points in its fingerprint")
                    .append(if (p.usingCell) ", coarse ~1 km location cell used" else ", Wi-Fi fingerprint only")
                    .append(".\n")
                // Visit counts are printed only once the place is learned.
                if (p.learned) sb.append("New here this visit: ${p.newHere} (plus ${p.newRandomHere} randomized addresses, not flagged because they rotate). Usual access points not heard this visit: ${p.missing.size}.\n")
            }
        }
        // Flags from every map entry are merged; the heading counts all of them, even though at
        // most 15 per kind are listed.
        val flags = intel.flags.values.flatten()
        sb.append("Flags (${flags.size}):\n")
        if (flags.isEmpty()) sb.append("  none\n")
        // Walking Flag.entries groups the lines by kind, in the enum's declaration order.
        for (f in Flag.entries) {
            flags.filter { it.flag == f }.take(15).forEach { flag ->
                val v = byKey[flag.key]
                // A flagged key with no matching device falls back to tagOf, which hashes even
                // when raw addresses were chosen.
                val what = v?.let { describe(it, safe, rawAddresses) } ?: tagOf(flag.key)
                sb.append("  • ${f.badge}: $what — ${flag.why}\n")
            }
        }

        // Clusters
        sb.append("\n--- Co-occurrence clusters (identifiers repeatedly heard together) ---\n")
        // Only the first 10 clusters are written.
        if (intel.clusters.isEmpty()) sb.append("  none yet (needs 3+ shared one-minute windows)\n")
        intel.clusters.take(10).forEach { c -> appendCluster(sb, c, byKey, safe, rawAddresses, verdictOf) }

        // Limits
        sb.append("\n--- Limits ---\n")
        // Families without a public signature are joined with "; " into a single sentence.
        sb.append(
            "Passive listening only. BLE addresses often rotate (~15 min), so one device can appear " +
                "as several identifiers and clusters break at rotation. Range and signal strength vary " +
                "with walls and bodies. A company ID or MAC prefix names a maker, not an owner. No public " +
                "signature exists for: ${SignatureDb.NO_PUBLIC_SIGNATURE.joinToString("; ")}.\n",
        )
        return sb.toString()
    }

    /**
     * Produces text such as "Wi-Fi <tag> “Name” -62 dBm", with the tag and name obeying both
     * flags.
     */
    private fun describe(v: DeviceView, safe: Boolean, rawAddresses: Boolean): String {
        val radio = if (v.isWifi) "Wi-Fi" else "BLE"
        return "$radio ${tag(v, rawAddresses)}${name(v, safe)} ${v.d.lastRssi} dBm"
    }

    private fun appendDevice(sb: StringBuilder, v: DeviceView, verdict: Verdict, safe: Boolean, rawAddresses: Boolean) {
        // Each device entry shows its headline, identity and seen count, the family line, and at
        // most four evidence lines.
        sb.append("  • ${verdict.headline} — ${describe(v, safe, rawAddresses)}, heard ×${v.d.seenCount}\n")
        sb.append("    ${verdict.familyLine}\n")
        for (ev in verdict.matches.take(4)) sb.append("    evidence: ${ev.line}\n")
    }

    private fun appendCluster(
        sb: StringBuilder, c: Cluster, byKey: Map<String, DeviceView>,
        safe: Boolean, rawAddresses: Boolean, verdictOf: (DeviceView) -> Verdict?,
    ) {
        // Member tags (redacted per the report's flag), detected family when known
        val verdicts = c.members.mapNotNull { byKey[it] }.mapNotNull { verdictOf(it) }
        // The family guess is the highest-ranked verdict among members found in byKey; "unknown"
        // when none has one.
        val topFamily = verdicts.maxByOrNull { it.rank }
        sb.append("  • Cluster ${c.id}: ${c.members.size} identifiers, together in ${c.windows} windows, ${c.places} place(s), ")
            .append("${ts(c.firstSeen)} → ${ts(c.lastSeen)}. Family guess: ${topFamily?.headline ?: "unknown"}\n")
        // Members missing from byKey fall back to a hashed tag, and a badge is appended only when
        // a verdict exists.
        for ((i, mk) in c.members.withIndex()) {
            val v = byKey[mk]
            val who = v?.let { describe(it, safe, rawAddresses) } ?: tagOf(mk)
            val verdict = v?.let { verdictOf(it) }
            sb.append("    - $who").append(verdict?.let { " [${it.badge}]" } ?: "").append("\n")
        }
        // At most three evidence lines are shown, with device keys replaced unless raw addresses
        // were chosen.
        for (ev in c.evidence.take(3)) sb.append("    evidence: ${redactKeys(ev, rawAddresses)}\n")
    }

    /** cluster evidence embeds device keys; redact them unless the user opted into raw addresses */
    private fun redactKeys(s: String, rawAddresses: Boolean): String =
        if (rawAddresses) s else Regex("[WB]:…[0-9A-F]{4}").replace(s, "id")
}
