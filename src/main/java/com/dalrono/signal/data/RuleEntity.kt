/*
 * Stores a user rule with its type and action saved as enum-name strings, which computed
 * properties decode.
 */
package com.dalrono.signal.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A user-defined rule. */
@Entity(tableName = "rules")
data class RuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,                  // enum RuleType.name
    val value: String,
    val action: String,                // enum RuleAction.name
    val label: String = "",            // freeform display tag
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * An unknown or renamed type name falls back to MAC instead of throwing.
     */
    val ruleType: RuleType
        get() = runCatching { RuleType.valueOf(type) }.getOrDefault(RuleType.MAC)
    /**
     * An unrecognised action name falls back to WATCH.
     */
    val ruleAction: RuleAction
        get() = runCatching { RuleAction.valueOf(action) }.getOrDefault(RuleAction.WATCH)
}
