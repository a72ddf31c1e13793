package com.dalrono.signal.scan

import com.dalrono.signal.data.RuleEntity

/** Rules matched for one observation. */
data class Decision(
    val watch: RuleEntity?,
    val mute: RuleEntity?,
    val custom: RuleEntity?
) {
    /** Alert state. Mute wins over watch. */
    val state: AlertState
        get() = when {
            // Checked before watch, so a decision with both mute and watch yields MUTED.
            mute != null -> AlertState.MUTED
            watch != null -> AlertState.WATCH
            else -> AlertState.NONE
        }

    companion object {
        val NONE = Decision(null, null, null)
    }
}
