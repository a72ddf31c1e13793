package com.dalrono.signal.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Button that closes the external-app prompt and opens the query in an external maps app.
 * Shows a Toast instead if no maps app is installed. */
@Composable
internal fun GoToDialogButtonContent(
  ctx: Context,
  askExternal: MutableState<Boolean>,
  q: MutableState<String>,
) {
  // Keyed on ctx only; q is read at click time, so a query edited after composition is still used.
  val openExternal = remember(ctx) {
    {
      // The prompt closes even when no app can open the query.
      askExternal.value = false
      try {
        // NEW_TASK allows starting from a non-Activity context.
        ctx.startActivity(
          Intent(Intent.ACTION_VIEW, Uri.parse(ExternalMaps.queryUri(q.value)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      } catch (_: Exception) {
        Toast.makeText(ctx, "No maps app installed", Toast.LENGTH_SHORT).show()
      }
    }
  }

  TextButton(
    onClick = openExternal,
  ) { Text("Open in other apps") }
}
