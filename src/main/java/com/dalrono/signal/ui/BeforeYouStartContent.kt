/*
 * Supplies the body of a before-you-start notice for camera alerts as a composable lambda with a
 * ColumnScope receiver. A caller invokes it inside any column, such as a card or dialog, and it
 * adds six Bullet entries in order.
 */
package com.dalrono.signal.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Each Bullet call adds one entry in the order written. The double asterisks in the first entry
 * are passed through unchanged, so whether they show as emphasis is up to Bullet.
 */
val beforeYouStartContent: @Composable ColumnScope.() -> Unit = {
            Bullet("Alerts when your GPS position is within the radius of a **reported** camera location from the offline data below. It doesn't detect cameras, police or anything live.")
            Bullet("Uses GPS continuously while on, including when EzRadar is minimized or the screen is off. Android shows a notification with Stop the whole time. Nothing restarts on its own after Stop, a reboot, or an update.")
            Bullet("Your route isn't stored or shared. Positions stay in memory only and are dropped when alerts stop. Camera alerts never use the internet.")
            Bullet("Battery: GPS every second drains noticeably. Use a charger for long drives.")
            Bullet("Distance is straight-line to the pin. It can trigger from a parallel street, and it doesn't know which way you're driving or which way a camera faces. Pins are approximate, and the data is dated, unverified and incomplete. A missing alert doesn't mean there is no camera.")
            Bullet("Don't use the phone while driving. Alerts are sounds plus Android's own pop-ups; whether they pop up depends on your phone's notification settings.")
        }
