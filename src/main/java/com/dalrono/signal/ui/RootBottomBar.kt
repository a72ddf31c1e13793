/*
 * Builds the bottom navigation from Tab.entries, in their declared order. A tap sets the tab,
 * takes the next overlay from NavRules.onTab, turns off Safety's recording set-up and clears its
 * notice.
 */
package com.dalrono.signal.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The bottom bar: one item per [Tab]. A tab switch closes any overlay and resets Safety's set-up. */
internal class RootBottomBar(
    private val tab: MutableState<Tab>,
    private val overlay: MutableState<Overlay>,
    private val recSetup: MutableState<Boolean>,
    private val safetyNotice: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        NavigationBar(containerColor = Tac.panel) {
            Tab.entries.forEach { t ->
                NavigationBarItem(
                    selected = tab.value == t && overlay.value == Overlay.NONE,
                    onClick = {
                        tab.value = t
                        overlay.value = NavRules.onTab(overlay.value)
                        recSetup.value = false; safetyNotice.value = ""
                    },
                    icon = { Icon(t.icon, contentDescription = null) },
                    label = { Text(t.label) },
                )
            }
        }
    }
}
