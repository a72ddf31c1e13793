/*
 * Builds short hashed labels so addresses and names can be shown without their full text. hash4
 * keeps the first two bytes of a SHA-256 over the uppercased input, which gives four hex
 * characters. mac, name and nickname all append that tag, so equal inputs get equal tags.
 */
package com.dalrono.signal.scan

import java.security.MessageDigest
import java.util.Locale

object SafeRedact {

    fun hash4(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val b = md.digest(s.uppercase(Locale.ROOT).toByteArray())
        return b.take(2).joinToString("") { "%02x".format(it) }
    }

    fun mac(address: String, ouiPrefix: String = "", randomized: Boolean = false): String {
        // hash over the FULL device identity (not the part already shown)
        val full = address.uppercase(Locale.ROOT).filter { it in '0'..'9' || it in 'A'..'F' }
        // Hashing the filtered address gives the same tag to equal MACs in any case or separator
        // style.
        val h = hash4(full.ifEmpty { address })
        if (randomized && ouiPrefix.isEmpty()) {
            return "••:••:••:••:••:••#$h"   // randomized MAC: real vendor unknown — show no bytes
        }
        val oui = when {
            // The address's own first six digits win over the passed prefix; only the last three
            // bytes are masked.
            full.length >= 6 -> full.take(6)
            ouiPrefix.length >= 6 -> ouiPrefix.take(6)
            else -> ""
        }
        if (oui.isEmpty()) {
            return "••:••:••:••:••:••#$h"
        }
        return "${oui.chunked(2).joinToString(":")}:••:••:••#$h"
    }

    fun name(s: String): String = if (s.isEmpty()) "" else "[redacted#${hash4(s)}]"

    fun nickname(s: String): String = if (s.isEmpty()) "" else "[nickname redacted#${hash4(s)}]"

}
