package com.dalrono.signal.map

import androidx.compose.runtime.Composer
import com.dalrono.signal.online.KeyStatus

/**
 * Holds every argument so the body can run later as a (Composer, Int) function.
 */
class DeveloperKeySectionRestart(
    private val name: String,
    private val code: String,
    private val region: String,
    private val address: String,
    private val phone: String,
    private val email: String,
    private val website: String,
    private val notes: String,
    private val status: KeyStatus,
    private val onClick: (String) -> Unit,
    private val onLongClick: () -> Unit,
    private val enabled: Boolean,
    private val tag: String,
    private val titleRes: Int,
    private val iconRes: Int,
    private val color: Int
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(`$composer`: Composer, `$changed`: Int) {
    // Arguments are positional, so this order must match statesUiLambdaBody's parameters;
    // $composer and $changed always go last.
    statesUiLambdaBody(name, code, region, address, phone, email, website, notes, status, onClick, onLongClick, enabled, tag, titleRes, iconRes, color, `$composer`, `$changed`)
  }
}
