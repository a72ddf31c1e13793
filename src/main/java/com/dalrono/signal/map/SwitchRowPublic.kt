package com.dalrono.signal.map

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import com.dalrono.signal.ui.MonoBody
import com.dalrono.signal.ui.Tac

/** One labelled on/off row of the online and layer settings; [color] marks the layer when on. */
@Composable
internal fun SwitchRowPublic(
    label: String,
    checked: Boolean,
    color: Color,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MonoBody.copy(color = if (enabled) Tac.text else Tac.gray), modifier = Modifier.weight(1f))
        Switch(checked, null, enabled = enabled, colors = SwitchDefaults.colors(checkedTrackColor = color))
    }
}
