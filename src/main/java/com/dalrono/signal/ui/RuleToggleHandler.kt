package com.dalrono.signal.ui

import com.dalrono.signal.data.RuleEntity

// Forwards a switch change as a copy of the rule with the new enabled flag.
internal class RuleToggleHandler(
    private val onToggle: (RuleEntity) -> Unit,
    private val rule: RuleEntity,
) : (Boolean) -> Unit {

    /**
     * Only enabled changes, and every other field comes from the captured rule.
     */
    override fun invoke(enabled: Boolean) {
        onToggle(rule.copy(enabled = enabled))
    }
}
