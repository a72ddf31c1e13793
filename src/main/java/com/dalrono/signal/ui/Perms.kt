/*
 * Lists the runtime permissions the app uses and checks them against a Context. all() builds the
 * API-gated pairs of permission and label, states() turns that list into short names with granted
 * flags for display, and the other helpers check one permission or whether location is on.
 */
package com.dalrono.signal.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object Perms {
    /**
     * The order is fixed, and entries depend on SDK_INT: two below 31, four on 31 and 32, six from
     * 33.
     */
    fun all(): List<Pair<String, String>> = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION to "Precise location (Wi-Fi scan results)")
        add(Manifest.permission.ACCESS_COARSE_LOCATION to "Approximate location")
        if (Build.VERSION.SDK_INT >= 33) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES to "Nearby Wi-Fi devices")
        }
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_SCAN to "Bluetooth scan")
            add(Manifest.permission.BLUETOOTH_CONNECT to "Bluetooth connect (device names)")
        }
        if (Build.VERSION.SDK_INT >= 33) {
            add(Manifest.permission.POST_NOTIFICATIONS to "Notifications (scan status + alerts)")
        }
    }

    /** What the detector link needs before it scans and connects; nothing below API 31. */
    fun nearbyDevices(): Array<String> =
        if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else emptyArray()

    fun granted(ctx: Context, p: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Only precise location counts as core, and no other permission is checked here.
     */
    fun coreGranted(ctx: Context): Boolean =
        granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * This drops the label and keeps the part after the last dot, e.g.
     * android.permission.ACCESS_FINE_LOCATION becomes ACCESS_FINE_LOCATION.
     */
    fun states(ctx: Context): List<Pair<String, Boolean>> =
        all().map { it.first.substringAfterLast('.') to granted(ctx, it.first) }

    fun locationOn(ctx: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(ctx.getSystemService(LocationManager::class.java))
}
