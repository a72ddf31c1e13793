package com.dalrono.signal.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalrono.signal.resetFileProviderCache
import com.dalrono.signal.stubs.FakeAndroidKeyStore
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does (SignalApp, then MainActivity) with location granted, so it opens on the tabs.
 * FileProvider's static path cache is dropped first: it would still point at an earlier test's files dir.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    FakeAndroidKeyStore.install()
    resetFileProviderCache()
    shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Runs the main looper until [cond] holds, for up to 5 s. */
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(250) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    throw AssertionError("timed out: $what")
}

/** What the activity's window shows now, drawn into a bitmap (with native graphics). */
fun drawn(a: Activity): Bitmap {
    val v = a.window.decorView
    return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
}
