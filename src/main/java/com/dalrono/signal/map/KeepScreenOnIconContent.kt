/*
 * Builds icon content that reflects ui.keepScreenOn: a filled amber LightMode when on, an outlined
 * gray one when off. With a null content description, the icon carries no accessibility label of
 * its own.
 */
package com.dalrono.signal.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dalrono.signal.ui.Tac

internal fun keepScreenOnIconContent(ui: AheadUi): @Composable () -> Unit = {
  Icon(
    imageVector = if (ui.keepScreenOn) Icons.Filled.LightMode else Icons.Outlined.LightMode,
    contentDescription = null,
    tint = if (ui.keepScreenOn) Tac.amber else Tac.gray,
  )
}
