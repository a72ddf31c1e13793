/*
 * Adapts Android's LocationManager to LocationSource: start registers one listener on the enabled
 * GPS and/or network providers, converting each Location to a Fix; stop removes it so start can
 * run again; lastKnown returns the newest cached fix.
 */
package com.dalrono.signal.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * Production [LocationSource] over Android's LocationManager.
 */
class AndroidLocationSource(ctx: Context) : LocationSource {
  private val app = ctx.applicationContext
  /**
   * A failed or missing service lookup becomes null, and then every method falls back to false, an
   * empty list or null.
   */
  private val lmLazy = lazy { runCatching { app.getSystemService(LocationManager::class.java) }.getOrNull() }
  private val lm by lmLazy
  private var listener: LocationListener? = null

  private fun granted(p: String) = ContextCompat.checkSelfPermission(app, p) == PackageManager.PERMISSION_GRANTED

  override fun hasFine() = granted(Manifest.permission.ACCESS_FINE_LOCATION)

  override fun hasCoarse() = granted(Manifest.permission.ACCESS_COARSE_LOCATION)

  override fun locationEnabled() = lm?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false

  override fun start(onFix: (Fix) -> Unit, onProvider: () -> Unit): List<String> {
    // Idempotent: a double start would leave the first listener unremovable.
    if (listener != null || lm == null) return emptyList()
    val l = object : LocationListener {
      override fun onLocationChanged(location: Location) = onFix(location.toFix())

      override fun onProviderEnabled(provider: String) = onProvider()

      override fun onProviderDisabled(provider: String) = onProvider()

      @Deprecated("API < 29")
      override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }
    val providers = buildList {
      // lm!! cannot throw here, because start already returned when lm was null.
      if (hasFine() && lm!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
      // The network provider is used with coarse permission alone.
      if ((hasFine() || hasCoarse()) && lm!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        add(LocationManager.NETWORK_PROVIDER)
      }
    }
    // Updates are requested at a 1000 ms interval with no minimum distance and are delivered on
    // the main looper.
    providers.forEach { lm!!.requestLocationUpdates(it, 1000L, 0f, l, Looper.getMainLooper()) }
    // The listener is kept only when some provider was registered, so after an empty result a
    // later start tries again.
    if (providers.isNotEmpty()) listener = l
    return providers
  }

  override fun stop() {
    // Failures from removeUpdates are ignored; this is cleanup only.
    listener?.let { l -> lm?.let { runCatching { it.removeUpdates(l) } } }
    listener = null
  }

  /**
   * With both providers cached, the fix with the larger elapsedRealtimeNanos wins; any exception
   * yields null.
   */
  override fun lastKnown(): Fix? = runCatching {
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
      .mapNotNull { p -> runCatching { lm?.getLastKnownLocation(p) }.getOrNull() }
      .maxByOrNull { it.elapsedRealtimeNanos }
      ?.toFix()
  }.getOrNull()
}
