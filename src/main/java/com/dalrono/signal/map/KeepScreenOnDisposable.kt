/*
 * Effect cleanup that clears keepScreenOn on the given view when disposed.
 */
package com.dalrono.signal.map

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
  override fun dispose() {
    view.keepScreenOn = false
  }
}
