package com.dalrono.signal.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/** Hands a launcher's result map, with the captured context, states and activity, to [MainActivity]. */
class PermissionResultCallback(
    @JvmField val context: Context,
    @JvmField val pendingKind: MutableState<*>,
    @JvmField val activity: MainActivity,
    @JvmField val lockAfterRec: MutableState<*>,
    @JvmField val lockAfterPending: MutableState<*>,
) : (Any?) -> Any? {

    override fun invoke(result: Any?): Any? {
        // The unchecked cast throws if the launcher delivers null or anything other than a Map, so
        // the handler never runs.
        return MainActivity.handleResult(context, pendingKind, activity, lockAfterRec, lockAfterPending, result as Map<*, *>)
    }
}
