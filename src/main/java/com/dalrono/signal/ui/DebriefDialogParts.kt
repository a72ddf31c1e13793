package com.dalrono.signal.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrono.signal.export.Exporter

// The parts of the debrief dialog (List › Debrief and Intel › Debrief): copy, share, title, text.

/** Copies the debrief to the clipboard. */
internal class DebriefCopyButton(private val ctx: Context, private val deb: String) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            Exporter.copyDebrief(ctx, deb)
            Toast.makeText(ctx, "Debrief copied", Toast.LENGTH_SHORT).show()
        }) { Text("Copy") }
    }
}

/** Hands the debrief to the share sheet. */
internal class DebriefShareButton(private val ctx: Context, private val deb: String) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { Exporter.shareText(ctx, deb) }) { Text("Share") }
    }
}

internal class DebriefTitle(private val deb: String) {
    @Composable
    operator fun invoke() {
        Text("Debrief · ${deb.lines().size} lines")
    }
}

/** The debrief itself, selectable and scrolling within the dialog. */
internal class DebriefText(private val deb: String) {
    @Composable
    operator fun invoke() {
        SelectionContainer(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            Text(deb, style = MonoSmall)
        }
    }
}
