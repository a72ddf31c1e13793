package com.dalrono.signal.alerts

import com.dalrono.signal.map.CamGroup
import com.dalrono.signal.map.CameraPoint
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Alert personalisation: per-category on/off + tone, a per-pin tone override or mute,
 * proximity threshold, and cooldown. Serialised as one encoded string. Decoding is total
 * (any garbled input falls back to the default) so an edited value can never crash a caller.
 */
data class AlertSettings(
    val radiusM: Int = 300,                          // proximity radius (metres)
    val cooldownMin: Int = 10,                       // re-alert cooldown (minutes)
    val muted: Boolean = false,
    val cats: Map<CamGroup, CatSetting> = DEFAULT_CATS,
    val pins: Map<String, PinRule> = emptyMap(),     // point key -> override
) {
    /**
     * Falls back to the default for a group missing from cats; getValue throws if DEFAULT_CATS
     * lacks that group too.
     */
    fun cat(g: CamGroup): CatSetting = cats[g] ?: DEFAULT_CATS.getValue(g)
    fun anyOn(): Boolean = CamGroup.entries.any { cat(it).on }

    /** The tone to use for [p], or null => skip this pin (category off or pin muted). */
    fun toneFor(p: CameraPoint): Tone? {
        val c = cat(p.group)
        // A category that is off wins over any pin rule, even a pin with its own tone.
        if (!c.on) return null
        val pin = pins[p.key]
        if (pin?.off == true) return null
        // A pin rule with no tone uses the category tone.
        return pin?.tone ?: c.tone
    }

    /** Single-line encoding. Keys are enum names + radius/cooldown ints; pin keys are
     *  URL-encoded so ';', '=', '|' in a pin key can't break parsing. */
    fun encode(): String = buildList {
        add("v=1")
        add("r=$radiusM")
        add("cd=$cooldownMin")
        add("m=${if (muted) 1 else 0}")
        for (g in CamGroup.entries) {
            val c = cat(g)
            add("c.${g.name}=${if (c.on) 1 else 0}:${c.tone.name}")
        }
        for ((k, p) in pins) {
            val ek = URLEncoder.encode(k, "UTF-8")
            // DEF decodes to no entry, which toneFor treats the same as a rule with no tone.
            val v = when { p.off -> "OFF"; p.tone == null -> "DEF"; else -> p.tone.name }
            add("p.$ek=$v")
        }
    }.joinToString(";")

    companion object {
        val RADII = listOf(150, 300, 500, 1000)
        val COOLDOWNS = listOf(5, 10, 30)

        /** Defaults: official city cams alert out of the box (tone CHIME); everything else
         *  stays off until the user enables it. */
        val DEFAULT_CATS: Map<CamGroup, CatSetting> = mapOf(
            CamGroup.LADOT_LIVE to CatSetting(true, Tone.CHIME),
            CamGroup.LADOT_BUILD to CatSetting(false, Tone.DING),
            CamGroup.RED_LIGHT to CatSetting(false, Tone.BELL),
            CamGroup.OSM_FLOCK to CatSetting(false, Tone.TRIPLE),
            CamGroup.OSM_OTHER to CatSetting(false, Tone.PULSE),
            CamGroup.CALTRANS to CatSetting(false, Tone.RISING),
        )

        fun decode(s: String?): AlertSettings {
            if (s.isNullOrBlank()) return AlertSettings()
            // Any parse exception, such as a malformed percent escape in a pin key, yields the
            // defaults.
            return runCatching { parse(s) }.getOrElse { AlertSettings() }
        }

        private fun parse(s: String): AlertSettings {
            var radius = 300; var cd = 10; var mute = false
            val cats = DEFAULT_CATS.toMutableMap()
            val pins = mutableMapOf<String, PinRule>()
            // Segments without '=' are skipped, and limit 2 keeps later '=' in the value. Unknown
            // keys are ignored, and a repeated key overwrites the earlier one.
            s.split(";").mapNotNull { seg -> seg.split("=", limit = 2).takeIf { it.size == 2 } }
                .forEach { (k, v) ->
                    when {
                        // Values outside RADII keep the default, so "r=200" leaves 300.
                        k == "r" -> v.toIntOrNull()?.takeIf { it in RADII }?.let { radius = it }
                        k == "cd" -> v.toIntOrNull()?.takeIf { it in COOLDOWNS }?.let { cd = it }
                        // Any value other than "1" unmutes.
                        k == "m" -> mute = v == "1"
                        k.startsWith("c.") -> {
                            val g = runCatching { CamGroup.valueOf(k.drop(2)) }.getOrNull() ?: return@forEach
                            val parts = v.split(":")
                            // split always yields at least one part. A missing or unknown tone
                            // falls back to the group's default tone.
                            cats[g] = CatSetting(parts[0] == "1",
                                runCatching { Tone.valueOf(parts.getOrNull(1)!!) }.getOrDefault(DEFAULT_CATS.getValue(g).tone))
                        }
                        k.startsWith("p.") -> {
                            val pk = URLDecoder.decode(k.drop(2), "UTF-8")
                            when (v) {
                                "OFF" -> pins[pk] = PinRule(off = true)
                                "DEF" -> Unit
                                else -> runCatching { Tone.valueOf(v) }.getOrNull()?.let { pins[pk] = PinRule(tone = it) }
                            }
                        }
                    }
                }
            return AlertSettings(radius, cd, mute, cats, pins)
        }
    }
}
