package com.dalrono.signal

import android.app.Application
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

// The manifest's FileProvider and the resources the code names, as the build packs them.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PackagingTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun fileProviderSharesExportsAndRecordings() {
        for (dir in listOf("exports", "recordings")) {
            val f = File(ctx.filesDir, "$dir/a.txt").apply { parentFile!!.mkdirs(); writeText("x") }
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
            assertEquals("content://com.dalrono.signal.files/$dir/a.txt", uri.toString())
        }
    }

    @Test
    fun tonesAreWavFiles() {
        for (name in listOf("tone_chime", "tone_triple", "tone_pulse", "tone_rising", "tone_ding", "tone_bell")) {
            val id = ctx.resources.getIdentifier(name, "raw", ctx.packageName)
            val head = ctx.resources.openRawResource(id).use { it.readNBytes(12) }
            assertTrue(name, String(head, 0, 4) == "RIFF" && String(head, 8, 4) == "WAVE")
        }
        assertTrue(ctx.resources.getDrawable(R.drawable.ic_stat_signal, null) != null)
    }
}
