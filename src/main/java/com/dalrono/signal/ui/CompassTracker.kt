package com.dalrono.signal.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import kotlin.math.abs

/**
 * Fuses TYPE_ROTATION_VECTOR (the system's gyro/accel/mag fusion — the high-quality path),
 * falling back to TYPE_ACCELEROMETER + TYPE_MAGNETIC_FIELD via getRotationMatrix when the
 * device lacks it. Emits throttled, smoothed, display-rotation-correct headings;
 * UNAVAILABLE when the sensors are missing.
 */
internal class CompassTracker(
    private val sm: SensorManager?,
    private val displayRotation: () -> Int,
    private val emit: (CompassReading) -> Unit,
) : SensorEventListener {

    private val rv = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val mag = sm?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val acc = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /** True iff passive heading can exist at all; else emit UNAVAILABLE and never register. */
    val available: Boolean = rv != null || (mag != null && acc != null)
    private val source = if (rv != null) "rotation vector" else "accel+mag"

    private var running = false

    private var heading: Float? = null
    private var headingAccDeg: Float? = null   // rotation-vector σ; null off the RV path
    private var magAccuracy: Int? = null

    private var rot = Surface.ROTATION_0
    private var rotCheckedAt = 0L

    private val accV = FloatArray(3)
    private val magV = FloatArray(3)
    private var haveAcc = false
    private var haveMag = false

    // Allocation-free: single main-thread sensor callbacks (the listener is never attached to
    // a background Handler), so one set of scratch buffers is safe to mutate in place.
    private val rIn = FloatArray(9)
    private val rOut = FloatArray(9)
    private val o = FloatArray(3)

    private var lastEmitAt = 0L
    private var lastEmitted: CompassReading? = null

    fun start() {
        if (running) return
        if (!available) {
            emit(CompassReading(CompassStatus.UNAVAILABLE))
            return
        }
        running = true
        // Reset so a restart never fuses leftover vectors. A null heading lets the first sample
        // skip smoothing, and rotCheckedAt 0 forces a fresh display-rotation lookup.
        heading = null
        haveAcc = false
        haveMag = false
        rotCheckedAt = 0L
        // Honest immediate state — never imply a reading before the first sensor event.
        emitNow(CompassReading(CompassStatus.STARTING, source = source))
        if (rv != null) {
            // sm!! holds because available is only true when a sensor came from a non-null sm.
            sm!!.registerListener(this, rv, SensorManager.SENSOR_DELAY_UI)
        } else {
            sm!!.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI)
        }
        // The magnetometer is registered on both paths; on the rotation-vector path it only feeds
        // magAccuracy for status.
        mag?.let { sm!!.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    fun stop() {
        if (!running) return
        running = false
        sm?.unregisterListener(this)
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                // values[4] is the estimated heading accuracy in radians when reported; a shorter
                // array or a non-positive value means no σ claim. Example: 0.5 rad ≈ 28.6° →
                // LOW_ACCURACY.
                headingAccDeg = if (e.values.size >= 5 && e.values[4] > 0f) {
                    Math.toDegrees(e.values[4].toDouble()).toFloat()
                } else null
                SensorManager.getRotationMatrixFromVector(rIn, e.values)
                finish()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                magAccuracy = e.accuracy
                System.arraycopy(e.values, 0, magV, 0, 3)
                haveMag = true
                if (rv == null) compute()
            }
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(e.values, 0, accV, 0, 3)
                haveAcc = true
                compute()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magAccuracy = accuracy
            publish(force = true)   // quality verdict is state → surface within one update
        }
    }

    private fun compute() {
        if (!(haveAcc && haveMag)) return
        // getRotationMatrix returns false for unusable input such as free fall; the sample is
        // dropped and heading keeps its last value.
        if (!SensorManager.getRotationMatrix(rIn, null, accV, magV)) return
        finish()
    }

    private fun finish() {
        val now = SystemClock.elapsedRealtime()
        // A rotation change can take up to ~500 ms to reach the needle.
        if (now - rotCheckedAt > 500L) {   // Display lookup ~2×/s is plenty; it tracks rotation
            rot = displayRotation()
            rotCheckedAt = now
        }
        val (axX, axY) = CompassMath.remapAxes(rot)
        SensorManager.remapCoordinateSystem(rIn, axX, axY, rOut)
        SensorManager.getOrientation(rOut, o)
        val deg = Math.toDegrees(o[0].toDouble()).toFloat()
        // Example with alpha 0.25: heading 359, raw 3 → delta 4 → 360 → 0.
        heading = CompassMath.smooth(heading, deg, 0.25f)
        publish(force = false)
    }

    private fun publish(force: Boolean) {
        if (!running) return
        val st = CompassMath.status(heading != null, magAccuracy, headingAccDeg)
        val reading = CompassReading(st, heading ?: 0f, source)
        val now = SystemClock.elapsedRealtime()
        val last = lastEmitted
        // Example: a move from 359.6 to 0.4 is 0.8° and does not count as a change.
        val changed = last == null ||
            last.status != reading.status ||
            abs(CompassMath.shortestDelta(last.headingDeg, reading.headingDeg)) >= 1f
        // Forced updates go out at once; otherwise only on change and at most every ~50 ms.
        if (force || (changed && now - lastEmitAt >= 50L)) emitNow(reading)
    }

    private fun emitNow(r: CompassReading) {
        // Forced emits also restart the 50 ms window.
        lastEmitAt = SystemClock.elapsedRealtime()
        lastEmitted = r
        emit(r)
    }
}

/**
 * The heading for a screen that shows a compass: a [CompassTracker] runs while the caller is in
 * the composition and is stopped when it leaves.
 */
@Composable
fun rememberCompassReading(): CompassReading {
    val ctx = LocalContext.current
    val view = LocalView.current
    var reading by remember { mutableStateOf(CompassReading(CompassStatus.STARTING)) }
    DisposableEffect(ctx) {
        val t = CompassTracker(
            ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager,
            { view.display?.rotation ?: Surface.ROTATION_0 },
        ) { reading = it }
        t.start()
        onDispose { t.stop() }
    }
    return reading
}
