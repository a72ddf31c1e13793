/*
 * Hands the URI list to PackStore.importAll on the IO dispatcher, using the application context
 * instead.
 */
package com.dalrono.signal.map

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPacks(context: Context, uris: List<Uri>) {
    withContext(Dispatchers.IO) { PackStore.importAll(context.applicationContext, uris) }
}
