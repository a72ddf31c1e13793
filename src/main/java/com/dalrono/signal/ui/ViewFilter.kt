package com.dalrono.signal.ui

import com.dalrono.signal.scan.DeviceView

/**
 * What the user's filter chips currently show. This shapes the view only.
 * Empty band set = all bands; channel 0 = all.
 */
data class ViewFilter(
    val wifi: Boolean = true,
    val ble: Boolean = true,
    val bands: Set<WifiBand> = emptySet(),
    val channel: Int = 0,
    // "Followed only": only followed keys pass.
    val followedOnly: Boolean = false,
    // Tracker-family quick chips, stacked on top of wifi/ble.
    val families: Set<FamilyChip> = emptySet(),
) {
    /** Is a Wi-Fi band/channel sub-filter narrowing Wi-Fi rows? (False -> all Wi-Fi passes.) */
    val wifiNarrowed: Boolean get() = bands.isNotEmpty() || channel != 0

    /** Is any filter actually narrowing the view? */
    val active: Boolean
        get() = !wifi || !ble || wifiNarrowed || followedOnly || families.isNotEmpty()

    /** Toggle one tracker-family quick chip. Multiple chips may stack. */
    fun toggleFamily(f: FamilyChip): ViewFilter =
        copy(families = if (f in families) families - f else families + f)

    /**
     * AND of facets: typeChips ∩ bandChips ∩ channelChip ∩ followedOnly
     * (∩ tracker-family chips when any are on).
     * - followed-only passes ONLY followed keys
     * - family chips pass a device matching at least one selected chip
     * - Wi-Fi devices need the Wi-Fi type chip, a selected band (if any) and
     *   the selected channel (if any); BLE devices need the BLE type chip
     */
    fun matches(v: DeviceView, follow: Set<String>): Boolean {
        // Checked first: with followedOnly on, an empty follow set hides every device.
        if (followedOnly && v.d.key !in follow) return false
        // Family chips narrow both Wi-Fi and BLE rows, and the type chips below still apply.
        if (families.isNotEmpty() && families.none { it.matches(v) }) return false
        return if (v.isWifi) {
            wifi &&
                (bands.isEmpty() || WifiBand.of(v.d.frequency) in bands) &&
                (channel == 0 || v.d.channel == channel)
        } else {
            // BLE rows ignore the band and channel chips.
            ble
        }
    }

    fun describe(): String {
        if (!active) return "All signals"
        val parts = mutableListOf<String>()
        if (wifi) parts += buildString {
            append("Wi-Fi")
            // Ordinal order keeps the text independent of set order: {B6, B24} gives "Wi-Fi 2.4
            // GHz+6 GHz".
            if (bands.isNotEmpty()) append(" ").append(bands.sortedBy { it.ordinal }.joinToString("+") { it.label })
            if (channel != 0) append(" ch ").append(channel)
        }
        if (ble) parts += "BLE"
        // Reached when both type chips are off, which the toggle functions never produce from a
        // state with one type on.
        if (parts.isEmpty()) parts += "nothing"
        val typesTxt = parts.joinToString(" + ")
        val famTxt = if (families.isNotEmpty())
            " · " + families.sortedBy { it.ordinal }.joinToString(" / ") { it.label } else ""
        val followTxt = if (followedOnly) " · followed only" else ""
        return typesTxt + famTxt + followTxt
    }

    /** Toggle one type chip; at least one type always stays on. */
    fun toggleWifi(): ViewFilter = if (wifi && !ble) this else copy(wifi = !wifi)
    fun toggleBle(): ViewFilter = if (ble && !wifi) this else copy(ble = !ble)

    /**
     * Toggle one band without leaving the Wi-Fi type chip unchecked under it.
     * Turning a band on or off keeps Wi-Fi on and clears the channel.
     */
    fun toggleBand(b: WifiBand): ViewFilter {
        val next = if (b in bands) bands - b else bands + b
        // The channel resets because the kept channel may not lie in the new band set.
        return copy(wifi = true, bands = next, channel = 0)
    }

    /** Show that band only, BLE off; channel and family chips are cleared. */
    fun soloBand(b: WifiBand) = ViewFilter(wifi = true, ble = false, bands = setOf(b), followedOnly = followedOnly)

    /** Show that channel only (in its band), BLE off; family chips are cleared. */
    fun soloChannel(ch: Int, freq: Int) = ViewFilter(
        wifi = true, ble = false, bands = setOf(WifiBand.of(freq)), channel = ch, followedOnly = followedOnly
    )

    // --- persistence (stored as one pipe-separated string) ---
    fun encode(): String = listOf(
        if (wifi) "1" else "0",
        if (ble) "1" else "0",
        bands.joinToString("+") { it.name },
        channel.toString(),
        if (followedOnly) "1" else "0",
        families.sortedBy { it.ordinal }.joinToString("+") { it.name },
    ).joinToString("|")

    companion object {
        // Null input, fewer than five fields, a non-numeric channel or an unknown band name all
        // reset to the default filter; bad band names are not skipped the way unknown family names
        // are.
        fun decode(s: String?): ViewFilter = try {
            requireNotNull(s)
            // The default filter encodes as "1|1||0|0|"; empty band and family fields split to a
            // single empty string, which matches no name.
            val p = s.split("|")
            ViewFilter(
                wifi = p[0] == "1",
                ble = p[1] == "1",
                bands = p[2].split("+").filter { it.isNotEmpty() }.map { WifiBand.valueOf(it) }.toSet(),
                channel = p[3].toInt(),
                followedOnly = p[4] == "1",
                // 5-field strings (without families) decode to no family chips,
                // and unknown chip names are skipped.
                families = p.getOrNull(5).orEmpty().split("+")
                    .mapNotNull { n -> FamilyChip.entries.firstOrNull { it.name == n } }
                    .toSet(),
            ).let { fresh ->
                // Invariant: at least one type always stays on.
                if (!fresh.wifi && !fresh.ble) fresh.copy(wifi = true, ble = true) else fresh
            }
        } catch (e: Exception) { ViewFilter() }
    }
}
