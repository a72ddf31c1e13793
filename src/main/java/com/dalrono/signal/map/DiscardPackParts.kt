/*
 * Runs PackStore.discardParts on the IO dispatcher with the application context, suspending until
 * done.
 */
package com.dalrono.signal.map

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun discardPackParts(context: Context) {
    withContext(Dispatchers.IO) { PackStore.discardParts(context.applicationContext) }
}
