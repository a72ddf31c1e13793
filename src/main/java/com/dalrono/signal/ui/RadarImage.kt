/*
 * Turns a list of live devices into a shareable PNG of the radar and hands it to the system share
 * sheet. caption counts devices per technology and per signature level to build the title and
 * legend. render calls caption, then draws a title band, the radar disc with blips positioned by
 * RadarGeometry.place, alert rings and the legend band. share writes a bitmap from render under
 * filesDir/exports and opens a chooser. verdictOf defaults to a VerdictCache lookup and can be
 * swapped out.
 */
package com.dalrono.signal.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import com.dalrono.signal.intel.Level
import com.dalrono.signal.intel.Verdict
import com.dalrono.signal.intel.VerdictCache
import com.dalrono.signal.scan.AlertState
import com.dalrono.signal.scan.DeviceView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Render the Radar as a shareable PNG:
 *  - plots pure SIGNAL shapes only — circle = Wi-Fi, square = BLE;
 *  - encodes signature rings by THICKNESS (detected > possible);
 *  - adds a title and a legend explaining the rings.
 */
object RadarImage {

    /** Text sent along with the shared image. */
    const val PROMPT = "Attached is a radar image from EzRadar (passive Wi-Fi / Bluetooth LE listening on my phone). Dots closer to the centre are stronger signals; the angle is NOT a direction. Circles = Wi-Fi, squares = BLE, violet ring = product-family signature (solid = DETECTED, thin = POSSIBLE), red ring = my Watch rule, amber ring = tracker pattern. Describe what the picture suggests about how busy the RF environment is and what I might re-check. Do not try to identify anyone and don't claim police or cameras were detected."

    /** The title + legend lines drawn on the shareable image. */
    data class Caption(val title: String, val lines: List<String>)

    /** Build the title and legend lines: counts per technology and per signature level. */
    fun caption(
        live: List<DeviceView>,
        now: Long,
        verdictOf: (DeviceView) -> Verdict? = { VerdictCache.of(it.d) },
    ): Caption {
        // Devices without a verdict drop out here, so the detected and possible counts only cover
        // devices that have one; other levels fall into neither count.
        val verdicts = live.mapNotNull { verdictOf(it) }
        // Locale.US keeps the digits and layout fixed, and z appends the name of the default time
        // zone.
        val title = "EzRadar radar · " +
            SimpleDateFormat("yyyy-MM-dd HH:mm z", Locale.US).format(Date(now))
        val wifi = live.count { it.isWifi }
        // Every device that is not Wi-Fi counts as BLE, so wifi plus ble always equals live.size.
        val ble = live.count { !it.isWifi }
        val detected = verdicts.count { it.level == Level.DETECTED }
        val possible = verdicts.count { it.level == Level.POSSIBLE }
        return Caption(
            title = title,
            lines = listOf(
                "$wifi Wi-Fi · $ble BLE · $detected detected · $possible possible " +
                    "signatures",
                "Nearer centre = stronger (rings -47/-65/-82/-100 dBm).",
                "The angle is NOT a direction. ● Wi-Fi  ■ BLE",
                "Rings: violet = family signature (thick = detected),",
                "red = Watch rule, amber = tracker pattern.",
            ),
        )
    }

    /**
     * The bitmap is size wide and taller than it is wide: at 1080, capH is 108 and legendH is 259
     * (259.2 truncated), giving 1447 px.
     */
    fun render(
        live: List<DeviceView>, now: Long, size: Int = 1080,
        verdictOf: (DeviceView) -> Verdict? = { VerdictCache.of(it.d) },
    ): Bitmap {
        val caption = caption(live, now, verdictOf)
        // Title band above the radar, legend band below it.
        val capH = (size * 0.10f).toInt()
        val legendH = (size * 0.24f).toInt()
        val totalH = size + capH + legendH

        val bmp = Bitmap.createBitmap(size, totalH, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Tac.bg.toArgb())

        val dp = Paint(Paint.ANTI_ALIAS_FLAG)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE; color = Tac.text.toArgb(); textSize = size * 0.032f
        }

        tp.color = Tac.green.toArgb()
        c.drawText(caption.title, size * 0.04f, capH * 0.62f, tp)

        // Radar disc — minimal: rings, faint crosshair, blips.
        val cx = size / 2f
        // Shifting by capH places the square radar area just below the title band.
        val cy = capH + size / 2f                  // square arena under the title
        // The 0.94 factor leaves a margin so the outer ring and the blips near it are not clipped
        // at the bitmap edge.
        val maxR = size / 2f * 0.94f
        // All marker sizes scale with this unit, which is 3 px at size 1080.
        val blipUnit = size / 360f

        dp.style = Paint.Style.FILL; dp.color = Tac.panel.toArgb()
        c.drawCircle(cx, cy, maxR, dp)
        dp.style = Paint.Style.STROKE; dp.strokeWidth = 2f
        dp.color = Tac.grid.toArgb()
        // Ring i sits at fraction i/4 of maxR, which rssiToRadius maps to -47.5, -65, -82.5 and
        // -100 dBm (before the 0.96 BLIP_SPAN), matching the legend.
        for (i in 1..4) c.drawCircle(cx, cy, i * maxR / 4f, dp)       // 4 rings
        c.drawLine(cx - maxR, cy, cx + maxR, cy, dp)                   // crosshair
        c.drawLine(cx, cy - maxR, cx, cy + maxR, dp)

        // A square box of side 2·maxR gives place the same radius as the disc, but its centre is
        // (maxR, maxR), hence the shift below.
        val placed = RadarGeometry.place(live, maxR * 2, maxR * 2)
        for (p in placed) {
            val x = cx - maxR + p.x             // re-centre the geometry output
            val y = cy - maxR + p.y
            val dev = p.v
            // At 1080 a Wi-Fi circle has radius 16.8 px and a BLE square has a half-side of 12 px.
            val r = (if (dev.isWifi) 3.5f else 2.5f) * blipUnit * 1.6f
            dp.style = Paint.Style.FILL; dp.color = dev.blipColor().toArgb()
            if (dev.isWifi) {
                c.drawCircle(x, y, r, dp)
            } else {
                c.drawRect(x - r, y - r, x + r, y + r, dp)
            }

            // Alert rings around the blip.
            dp.style = Paint.Style.STROKE
            // The rings use offsets of 2.5, 4.5 and 7 units, so amber, violet and red stay
            // concentric without touching, and they are drawn after the fill so they sit on top.
            val v = verdictOf(dev)
            if (v != null) {
                dp.color = Tac.violet.toArgb()
                // At 1080 a DETECTED ring is 7.5 px thick and any other verdict gets 3 px.
                dp.strokeWidth = if (v.level == Level.DETECTED) blipUnit * 2.5f else blipUnit * 1f
                c.drawCircle(x, y, r + blipUnit * 4.5f, dp)
            }
            if (dev.decision.state == AlertState.WATCH) {
                dp.color = Tac.red.toArgb(); dp.strokeWidth = blipUnit * 1.5f
                c.drawCircle(x, y, r + blipUnit * 7f, dp)
            }
            if (dev.d.tracker.isNotEmpty()) {
                dp.color = Tac.amber.toArgb(); dp.strokeWidth = blipUnit * 1f
                c.drawCircle(x, y, r + blipUnit * 2.5f, dp)
            }
        }
        // own position marker at the centre
        dp.style = Paint.Style.FILL; dp.color = Tac.green.toArgb()
        c.drawCircle(cx, cy, blipUnit * 2.5f, dp)

        // Legend — the caption lines below the radar.
        tp.color = Tac.text.toArgb(); tp.textSize = size * 0.030f
        // At 1080 the first baseline is at 1220.4 and each later line is 45.36 lower, so the fifth
        // line lands near 1401.8, inside the 1447 px height.
        caption.lines.forEachIndexed { i, line ->
            c.drawText(line, size * 0.04f, capH.toFloat() + size + (i * 0.042f + 0.03f) * size, tp)
        }
        return bmp
    }

    /** Encode + open the system share sheet with the bitmap attached.
     *  Throws [FileNotFoundException] if the share file can't be opened for writing. */
    @Throws(FileNotFoundException::class)
    fun share(ctx: Context, bmp: Bitmap) {
        // The result of mkdirs is not checked; if the directory is missing, FileOutputStream
        // throws the declared FileNotFoundException.
        val dir = File(ctx.filesDir, "exports").apply { mkdirs() }
        // The name has one-second resolution, so two shares in the same second write to the same
        // file.
        val file = File(dir, "ezradar-radar-" +
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".png")
        // use closes the stream even if compress throws.
        FileOutputStream(file).use {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // getUriForFile needs a provider registered under packageName.files whose paths cover this
        // file, and throws IllegalArgumentException otherwise.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)

        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, PROMPT)
            .putExtra(Intent.EXTRA_SUBJECT, file.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity.
        ctx.startActivity(
            Intent.createChooser(send, "Share radar image")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
