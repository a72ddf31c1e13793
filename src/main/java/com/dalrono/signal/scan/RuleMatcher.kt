/*
 * Tests rules against a device and folds a rule list into one decision. decide calls matches on
 * each rule and keeps the first hit per action, and validate checks a value's shape for a rule
 * type. MAC and OUI checks compare OuiDb.normalizeMac output for both the rule value and the
 * device address.
 */
package com.dalrono.signal.scan

import com.dalrono.signal.data.DeviceEntity
import com.dalrono.signal.data.RuleAction
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.data.RuleType
import com.dalrono.signal.oui.OuiDb

object RuleMatcher {
    fun matches(r: RuleEntity, d: DeviceEntity): Boolean {
        // Disabled or blank rules match nothing, so they never reach the per-type checks below.
        if (!r.enabled || r.value.isBlank()) return false
        val v = r.value.trim()
        return when (r.ruleType) {
            RuleType.MAC -> OuiDb.normalizeMac(v) == OuiDb.normalizeMac(d.address)
            RuleType.OUI -> {
                val pre = OuiDb.normalizeMac(v)
                // A prefix under six normalized digits never matches, so a very short value cannot
                // catch a wide address range.
                pre.length >= 6 && OuiDb.normalizeMac(d.address).startsWith(pre)
            }
            // SSID rules apply only to Wi-Fi devices; this one is case-sensitive, while the
            // contains variants ignore case.
            RuleType.SSID_EXACT -> d.radio == "WIFI" && d.name == v
            RuleType.SSID_CONTAINS -> d.radio == "WIFI" && d.name.contains(v, ignoreCase = true)
            RuleType.BLE_NAME -> d.radio == "BLE" && d.name.contains(v, ignoreCase = true)
        }
    }

    /** Возвращает (watchHit, muteHit, customHit) по списку правил. */
    fun decide(rules: List<RuleEntity>, d: DeviceEntity): Decision {
        var watch: RuleEntity? = null; var mute: RuleEntity? = null; var custom: RuleEntity? = null
        // List order decides which rule is reported: a later match for an action that is already
        // filled is dropped.
        for (r in rules) if (matches(r, d)) when (r.ruleAction) {
            RuleAction.WATCH -> if (watch == null) watch = r
            RuleAction.MUTE -> if (mute == null) mute = r
            RuleAction.CUSTOM -> if (custom == null) custom = r
        }
        return Decision(watch, mute, custom)
    }

    /** Возвращает текст ошибки валидации или null, если ок. */
    fun validate(type: RuleType, value: String): String? {
        val v = value.trim()
        if (v.isEmpty()) return "Value is empty"
        // Types other than MAC and OUI accept any non-empty value.
        return when (type) {
            RuleType.MAC -> if (OuiDb.normalizeMac(v).length != 12) "MAC must have 12 hex digits" else null
            RuleType.OUI -> {
                val pre = OuiDb.normalizeMac(v)
                // Six to eleven digits are accepted; a full twelve-digit value belongs to a MAC
                // rule instead.
                if (pre.length !in 6..11) "OUI prefix: 6-11 hex digits (e.g. 00:30:44)" else null
            }
            else -> null
        }
    }
}
