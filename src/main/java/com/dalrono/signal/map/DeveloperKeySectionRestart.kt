/*
 * Captures every argument of statesUiLambdaBody in one object so it can be called later as a
 * (Composer, Int) function, with only the composer and flags supplied at call time.
 */
package com.dalrono.signal.map

import androidx.compose.runtime.Composer
import com.dalrono.signal.online.KeyStatus

/**
 * Fields hold the captured values unchanged, and changed, changed1 and defaults are passed on as
 * given rather than recomputed.
 */
class DeveloperKeySectionRestart(
    private val title: String,
    private val body: String,
    private val emptyHint: String,
    private val fieldLabel: String,
    private val fieldDesc: String,
    private val portalUrl: String,
    private val portalLabel: String,
    private val afterNote: String,
    private val status: KeyStatus,
    private val onSave: (String) -> Unit,
    private val onRemove: () -> Unit,
    private val startEditing: Boolean,
    private val initialDraft: String,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {
  /**
   * Fields are read-only, so every call repeats the same captured inputs and only composer and
   * flags vary.
   */
  override operator fun invoke(composer: Composer, flags: Int) {
    // Arguments are positional, so this order must match statesUiLambdaBody's parameters;
    // composer and flags always go last.
    statesUiLambdaBody(title, body, emptyHint, fieldLabel, fieldDesc, portalUrl, portalLabel, afterNote, status, onSave, onRemove, startEditing, initialDraft, changed, changed1, defaults, composer, flags)
  }
}
