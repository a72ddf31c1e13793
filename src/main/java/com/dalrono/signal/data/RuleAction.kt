package com.dalrono.signal.data

/** What a matching rule does. */
enum class RuleAction(val label: String) {
    /**
     * Stored by name, so renaming a constant makes saved rules read back as WATCH.
     */
    WATCH("Watch"),
    MUTE("Mute"),
    CUSTOM("Tag as Custom"),
}
