/*
 * Binds one rule to its delete callback as a no-argument click handler.
 */
package com.dalrono.signal.ui

import com.dalrono.signal.data.RuleEntity

internal class RuleDeleteHandler(
    private val onDelete: (RuleEntity) -> Unit,
    private val rule: RuleEntity,
) : () -> Unit {

    override fun invoke() {
        onDelete(rule)
    }
}
