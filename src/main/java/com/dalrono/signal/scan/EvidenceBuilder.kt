/*
 * Builds an Evidence record for one scanned device from its registry fields, the user's rule
 * Decision and the alert switches. `of` writes the category explanation itself, then asks
 * `confidence` for a level based on the prefix length and `alertCopy` for an alert yes/no with its
 * reason. The AlertKind passed to `alertCopy` comes from AlertPolicy, so these strings only
 * describe a decision made there. Nothing is stored between calls.
 */
package com.dalrono.signal.scan

import com.dalrono.signal.data.DeviceEntity

/**
 * Builds the evidence for a scanned device from its registry data and the
 * user's rules. All of it is local. Nothing is contacted, uploaded, or identified.
 */
object EvidenceBuilder {

    const val DISCLAIMER_SHORT =
        "This is a vendor / assignee-name match, not identification. It does not say who " +
            "operates the device, who is nearby, or that it is law enforcement or a fleet."

    /** Convenience: build from a scanned `DeviceView`. */
    fun of(v: DeviceView, alerts: ScanAlerts): Evidence =
        of(v.d, v.decision, v.category, alerts)

    fun of(
        d: DeviceEntity,
        decision: Decision,
        displayCategory: Category,
        alerts: ScanAlerts,
    ): Evidence {
        val prefix = d.ouiPrefix
        val randomized = d.randomized
        // Computed once and reused for the source text, priorityNote and alertCopy, so all three
        // agree.
        val priority = PriorityVendors.matches(d.vendor)

        val whyCategory = buildString {
            val custom = decision.custom
            // A Custom tag replaces the category explanation, but the raw IEEE category from
            // d.category is still named after it.
            if (custom != null) {
                append("Your Custom tag")
                val lab = custom.label.takeIf { it.isNotBlank() }
                if (lab != null) append(" (“$lab”)")
                append("; IEEE category was " + Category.of(d.category).label)
            } else {
                // Branch order matters: a displayed category wins, then a matched prefix with no
                // category rule, then a randomized address. A randomized address that still
                // matched a prefix is therefore reported as a registry-owner match.
                when {
                    displayCategory == Category.FLEET -> append("IEEE assignee-name pattern → Fleet / Cellular")
                    displayCategory == Category.INFRA -> append("IEEE assignee-name pattern → Infrastructure")
                    displayCategory == Category.CONSUMER -> append("IEEE assignee-name pattern → Consumer")
                    prefix.isNotEmpty() -> append("IEEE registry owner only (no assignee-name category rule)")
                    randomized -> append("Locally administered address — no IEEE registry owner")
                    else -> append("No IEEE registry match")
                }
            }
            if (priority) append(". Also on the built-in Priority / public-safety vendor list (assignee-name match only)")
        }

        val (confLevel, confWhy) = confidence(d, prefix, randomized)
        // alertCopy only turns this kind into text and the eligible flag; it never changes the
        // kind.
        val kind = AlertPolicy.kind(decision, d, alerts)
        val (alertOn, alertWhy) = alertCopy(kind, decision, d, priority, alerts)

        // A negative manufacturerId means no BLE company data. Id 76 formats as "0x004C" followed
        // by the name, and trim drops the trailing space when the name is empty.
        val mfr = if (d.manufacturerId >= 0)
            "0x%04X %s".format(d.manufacturerId, d.manufacturerName).trim() else ""

        return Evidence(
            vendor = d.vendor,
            prefixHex = prefix,
            prefixDisplay = PrefixLen.display(prefix),
            prefixBits = PrefixLen.bits(prefix),
            category = displayCategory,
            source = whyCategory,
            isPriority = priority,
            priorityNote = if (priority)
                "Matches the built-in Priority / public-safety vendor list by IEEE assignee name only."
            else "Not on the built-in Priority / public-safety vendor list.",
            randomized = randomized,
            bleCompany = mfr,
            tracker = d.tracker,
            confidence = confLevel,
            confidenceWhy = confWhy,
            alertKind = kind,
            alertEligible = alertOn,
            alertWhy = alertWhy,
        )
    }

    /** Vendor-match confidence from the size of the assignment block. */
    private fun confidence(d: DeviceEntity, prefix: String, randomized: Boolean): Pair<Confidence, String> {
        // Only a randomized address with an empty prefix gets the randomized reason; a randomized
        // address with a prefix falls through to band grading.
        if (randomized && prefix.isEmpty())
            return Confidence.NONE to "Locally administered (randomized) address: there is no registered owner to match."
        if (prefix.isEmpty())
            return Confidence.NONE to "No IEEE prefix matched, so there is no registry vendor for this address."

        val band = PrefixLen.kind(prefix)
        // Grading goes by the prefix string's length: 9 gives HIGH, 7 gives MEDIUM, 6 gives LOW,
        // and any other length also gives LOW.
        val (lvl, bandWhy) = when (prefix.length) {
            9 -> Confidence.HIGH to "$band is a narrow assignment, so the registry owner is more specific — still a vendor match, not who is using it."
            7 -> Confidence.MEDIUM to "$band is a medium-size assignment. It names the registry owner, not the operator."
            // An empty vendor name is shown as "this assignee".
            6 -> Confidence.LOW to "$band is a large block. Many customers can use hardware from ${d.vendor.ifEmpty { "this assignee" }}."
            else -> Confidence.LOW to "Unusual prefix length; treated as a weak registry match."
        }

        return lvl to bandWhy
    }

    private fun alertCopy(
        kind: AlertKind,
        decision: Decision,
        d: DeviceEntity,
        priority: Boolean,
        alerts: ScanAlerts,
    ): Pair<Boolean, String> {
        // Null only when there is no Mute rule. A Mute rule with a blank label yields "", which
        // still selects the "your Mute rule" wording without a label.
        val muteLabel = decision.mute?.let { m -> m.label.takeIf { l -> l.isNotBlank() }?.let { l -> " (“$l”)" } ?: "" }
        // Checked before the when so a mute returns false even if Watch, Fleet or Priority would
        // otherwise apply.
        if (kind == AlertKind.MUTED)
            return false to "No. " + (if (muteLabel != null) "your Mute rule$muteLabel" else "A Mute rule") +
                " wins over Watch and over Fleet / Priority alerts."
        return when (kind) {
            AlertKind.WATCH -> true to "Yes, from your Watch rule" +
                (decision.watch?.label?.takeIf { it.isNotBlank() }?.let { " (“$it”)" } ?: "") + "."
            AlertKind.PRIORITY -> true to "Yes, Priority / public-safety vendor alerts are on (assignee-name match only)."
            AlertKind.FLEET -> true to "Yes, Fleet / cellular-router vendor alerts are on (assignee-name match only)."
            else -> {
                // Collects which switches blocked an alert. A priority vendor with priorityAlerts
                // off and a Fleet-coded device with fleetAlerts off gives "Priority alerts are off
                // and Fleet alerts are off".
                val turnedOff = buildList {
                    if (priority && !alerts.priorityAlerts) add("Priority alerts are off")
                    // Compares the stored registry category code, not displayCategory, so a Custom
                    // tag does not hide the Fleet switch note.
                    if (d.category == Category.FLEET.code.toString() && !alerts.fleetAlerts) add("Fleet alerts are off")
                }.joinToString(" and ")
                false to "No. " + (
                    if (turnedOff.isNotEmpty()) "$turnedOff. Add a Watch rule or turn the switch on in Rules. Mute still wins."
                    else "Category is not an alert unless you add a Watch rule or turn on Fleet / Priority alerts."
                )
            }
        }
    }
}
