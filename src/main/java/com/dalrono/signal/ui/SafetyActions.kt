/*
 * Groups every user-triggered event as a callback, so a composable can raise actions without
 * owning any state. Each lambda receives only the value it needs: a kind, a pin mode, a flag or a
 * recording.
 */
package com.dalrono.signal.ui

import com.dalrono.signal.rec.RecDefaults
import com.dalrono.signal.rec.RecKind
import com.dalrono.signal.rec.RecMeta

/**
 * Only the last three callbacks have no-op defaults, so callers may omit them; every other handler
 * must be supplied.
 */
class SafetyActions(
    val onRecord: (RecKind) -> Unit,
    val onStop: () -> Unit,
    val onLockNow: () -> Unit,
    val onPin: (PinMode) -> Unit,
    val onLockOnLeave: (Boolean) -> Unit,
    val onHideRecents: (Boolean) -> Unit,
    val onBiometric: (Boolean) -> Unit,
    val onLockAfterRec: (Boolean) -> Unit,
    val onPlay: (RecMeta) -> Unit,
    val onShare: (RecMeta) -> Unit,
    val onDelete: (RecMeta) -> Unit,
    val onClose: () -> Unit,
    val onSaveDefaults: (RecDefaults, Boolean) -> Unit = { _, _ -> },
    val onEditDefaults: () -> Unit = {},
    val onCancelSetup: () -> Unit = {},
)
