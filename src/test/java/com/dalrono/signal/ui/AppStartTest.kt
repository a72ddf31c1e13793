/*
 * Launches MainActivity directly, with no permissions granted, and checks that the permission
 * screen comes first. It then grants location and recreates the activity, which must reach the
 * tabs and let a scan start. At each stage show() saves a PNG of the window and prints every
 * visible text, which is the output the start command relies on. Native graphics mode is what lets
 * drawn() render real pixels into those PNGs.
 */
package com.dalrono.signal.ui

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.scan.ScanService
import com.dalrono.signal.stubs.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app as Android starts it: SignalApp, then MainActivity. Also the README's start command: it prints what the
 * first screens show and saves them as PNGs under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The key store is installed before each test because this class launches MainActivity itself
     * rather than through launchApp.
     */
    @Before fun keystore() = FakeAndroidKeyStore.install()

    private fun show(s: ActivityScenario<MainActivity>, name: String) {
        // Waiting for idle first means the PNG and the text list reflect the composition after the
        // latest action.
        rule.waitForIdle()
        s.onActivity { a ->
            val bmp = drawn(a)
            // The shot.dir system property picks the folder, with target, relative to the working
            // directory, as the default. A file with the same name is overwritten.
            val out = File(System.getProperty("shot.dir", "target"), "$name.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("$name -> $out")
        }
        // Every text node is printed in tree order, joined by " | ", on one line per screen.
        println(rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }
            .flatten().joinToString(" | ") { it.text })
    }

    @Test fun firstRunAsksForLocationThenShowsTheTabsAndStartsScanning() {
        // Unlike launchApp, nothing is granted here, so the first screen must be the permission
        // request.
        val s = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Before scanning").assertExists()
        rule.onNodeWithText("Grant all").assertExists()
        show(s, "start-permissions")

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The grant is seen only after recreate() rebuilds MainActivity, and the test relies on
        // that fresh check.
        s.recreate()
        // The loop covers every Tab entry's label, so adding a tab needs no change here.
        for (tab in Tab.entries) rule.onNodeWithText(tab.label).assertExists()
        show(s, "start")

        rule.onNodeWithContentDescription("Start scanning").performClick()
        // The click only records a startService intent. Its component must name ScanService.
        assertEquals(ScanService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The Rules tab gets no assertion, so this only checks that switching to it composes
        // without an exception.
        rule.onNodeWithText("Rules").performClick()
        rule.waitForIdle()
        s.close()
    }
}
