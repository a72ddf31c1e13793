/*
 * Shows a Caltrans camera's still image and, where the camera has a stream, a video player in its
 * place. LiveCamView builds an image session and a poller inside a DisposableEffect keyed on the
 * camera and the lifecycle owner. A lifecycle observer starts the poller on ON_START and stops it
 * on ON_STOP. Each poll fetches on the IO dispatcher and replaces the frame state, and the bitmap
 * is decoded again only when the image bytes change. LiveVideo builds one ExoPlayer per URL,
 * pauses it on ON_STOP and passes the player, observer and owner to VideoDisposer.
 */
package com.dalrono.signal.map

import android.graphics.BitmapFactory
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.dalrono.signal.online.ForegroundPoller
import com.dalrono.signal.online.LiveAge
import com.dalrono.signal.online.LiveCamInfo
import com.dalrono.signal.online.LiveFrame
import com.dalrono.signal.online.LiveImageSession
import com.dalrono.signal.online.Online
import com.dalrono.signal.ui.MonoSmall
import com.dalrono.signal.ui.Tac
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A Caltrans camera's live still, refreshed while the screen is in the foreground at the camera's
 * own cadence, with its age, and its video stream where the camera has one.
 */
@Composable
fun LiveCamView(cam: LiveCamInfo, now: Long, onTap: () -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The poller runs its fetches in this scope, so they live only as long as this composition.
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Keyed on the camera, so switching cameras starts again from a loading frame instead of
    // showing the old camera's image under the new name.
    var frame by remember(cam) { mutableStateOf(LiveFrame(loading = true)) }
    // A new camera or lifecycle owner disposes this effect and builds a fresh session, poller and
    // observer.
    DisposableEffect(cam, owner) {
        val session = LiveImageSession(Online.client, cam)
        // The interval is given as a function of cam.updateMin, so the cadence follows the
        // camera's own update rate.
        val poller = ForegroundPoller(scope, { LiveAge.refreshIntervalMs(cam.updateMin) }, clock = LiveCamViewClock) {
            // Only the fetch runs on IO; the frame is assigned after withContext returns, back in
            // the composition's scope.
            frame = withContext(Dispatchers.IO) { LiveCamViewRefreshOnce(session).invoke(this) }
        }
        // Only ON_START and ON_STOP matter here; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_START) poller.start() else if (e == Lifecycle.Event.ON_STOP) poller.stop()
        }
        // Adding an observer replays events up to the current state, so a screen that is already
        // started gets ON_START at once and the poller starts.
        owner.lifecycle.addObserver(observer)
        LiveCamViewDisposable(owner, observer, poller)
    }
    // Also keyed on the camera, so each new camera opens on the still, not the video.
    var video by remember(cam) { mutableStateOf(false) }
    // An undecodable image gives null either way (a thrown error or a null bitmap), and the
    // placeholder text is shown instead of a crash.
    val bitmap = remember(frame.image) { frame.image?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() } }
    Column(modifier.widthIn(max = 360.dp).background(Tac.bg.copy(alpha = 0.94f), RoundedCornerShape(8.dp)).padding(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // trim drops the trailing space when direction is empty, e.g. route "I 5" with no
            // direction gives "name · I 5".
            Text("${cam.name} · ${cam.route} ${cam.direction}".trim(), Modifier.weight(1f).clickable(onClick = onTap),
                color = Tac.text, fontSize = 12.sp, maxLines = 1)
            // The Still/Video toggle appears only for cameras with a video URL.
            if (cam.videoUrl != null) TextButton({ video = !video }) { Text(if (video) "Still" else "Video", fontSize = 11.sp) }
            TextButton(onClose) { Text("Close", fontSize = 11.sp) }
        }
        // Copied to a local so the null check below can smart-cast it.
        val url = cam.videoUrl
        if (video && url != null) {
            LiveVideo(url)
        } else {
            Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(Color.Black).clickable(onClick = onTap), contentAlignment = Alignment.Center) {
                // Fallback text order: the error message, then the offline note, then the loading
                // text.
                if (bitmap != null) Image(bitmap, "Live camera image: ${cam.name}", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                else Text(frame.error?.message ?: if (frame.offline) "Live camera views are off." else "Loading image…",
                    style = MonoSmall.copy(color = if (frame.error != null) Tac.amber else Tac.gray))
            }
            val t = frame.imageTimeMs
            // With no image time there is no age and no STALE mark; otherwise the age is now − t,
            // in amber when stale.
            val stale = LiveAge.isStale(t, now, cam.updateMin)
            Text(if (t == null) "Caltrans CCTV" else "Caltrans CCTV · image ${LiveAge.ago(now - t)}" + if (stale) " · STALE" else "",
                style = MonoSmall.copy(fontSize = 9.sp, color = if (stale) Tac.amber else Tac.gray))
        }
    }
}

/** The camera's stream in a Media3 ExoPlayer, released when it leaves; errors shown in plain words. */
@Composable
private fun LiveVideo(url: String) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Remembered per URL and handed to the error listener, which writes the message shown below
    // the video.
    val error = remember(url) { mutableStateOf<String?>(null) }
    // One player per URL; a new URL builds a new player.
    val player = remember(url) {
        ExoPlayer.Builder(ctx).build().apply {
            addListener(VideoPlayerErrorListener(error))
            // playWhenReady starts playback as soon as prepare() has buffered enough.
            setMediaItem(MediaItem.fromUri(url)); prepare(); playWhenReady = true
        }
    }
    DisposableEffect(player, owner) {
        // Only ON_STOP is handled: the player is paused when the screen leaves the foreground.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_STOP) player.pause() }
        owner.lifecycle.addObserver(observer)
        VideoDisposer(owner, observer, player)
    }
    // The factory runs once, when the SurfaceView is created, and attaches that surface to the
    // player.
    AndroidView({ SurfaceView(it).also { v -> player.setVideoSurfaceView(v) } }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
    error.value?.let { Text(it, style = MonoSmall.copy(color = Tac.amber, fontSize = 10.sp)) }
}
