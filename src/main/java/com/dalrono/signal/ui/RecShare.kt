package com.dalrono.signal.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.dalrono.signal.rec.RecMeta
import com.dalrono.signal.rec.RecorderBus

/** Opens or shares a saved recording through the app's FileProvider (files/recordings). */
object RecShare {
    private fun intent(ctx: Context, m: RecMeta, action: String): Intent {
        // getUriForFile throws IllegalArgumentException unless the recordings directory is one of
        // the FileProvider's paths.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", RecorderBus.store(ctx).file(m))
        val i = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return if (action == Intent.ACTION_VIEW) i.setDataAndType(uri, m.kind.mime)
        else i.setType(m.kind.mime).putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, m.fileName)
    }

    /** Plays the recording in an app the user picks. */
    fun open(ctx: Context, m: RecMeta) {
        ctx.startActivity(Intent.createChooser(intent(ctx, m, Intent.ACTION_VIEW), "Open ${m.fileName}")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Sends the recording file to an app the user picks. */
    fun share(ctx: Context, m: RecMeta) {
        ctx.startActivity(Intent.createChooser(intent(ctx, m, Intent.ACTION_SEND), "Share ${m.fileName}")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
