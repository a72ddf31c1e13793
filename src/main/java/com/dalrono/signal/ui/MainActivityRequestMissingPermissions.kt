/*
 * Gathers the permissions not yet granted and asks for them together in one launcher request.
 */
package com.dalrono.signal.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

/** Request any not-yet-granted permissions. */
internal fun requestMissingPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
) {
    // Perms.all() yields pairs, and only each pair's first element is checked.
    val missing = Perms.all().map { it.first }.filter { !Perms.granted(context, it) }
    // Nothing is launched when every permission is already granted.
    if (missing.isNotEmpty()) {
        launcher.launch(missing.toTypedArray())
    }
}
