package com.dalrono.signal.map

import android.content.Context
import androidx.compose.runtime.MutableState

/** Search the locator for the dialog's current query. Any failure is caught and reported as
 * GoResult.NotFound("Search failed: ...") carrying the exception's message. */
internal fun goToSearch(context: Context, q: MutableState<String>): GoResult {
  // A null exception message gives "Search failed: null".
  val result = runCatching {
    MapAssets.locator(context).search(q.value)
  }.getOrElse { GoResult.NotFound("Search failed: " + it.message) }
  return result
}
