/*
 * Turns Media3 playback errors into a message held in a shared state for the UI to read. Network
 * failures and timeouts reuse the NetError texts.
 */
package com.dalrono.signal.map

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.dalrono.signal.online.NetError

/** Player error listener — maps Media3 error codes to plain-English copy. */
class VideoPlayerErrorListener(
    private val state: MutableState<String?>,
) : Player.Listener {
    /**
     * Three codes get their own text. Any other code falls through to a generic message that names
     * errorCodeName.
     */
    override fun onPlayerError(e: PlaybackException) {
        val msg = when (e.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                NetError.NO_NETWORK.text
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                NetError.TIMEOUT.text
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                "The video stream isn't available right now (HTTP error; often " +
                    "404 when the stream is down)."
            else -> "Video couldn't play (${e.errorCodeName}). Try the external player."
        }
        // Each error overwrites the previous message; nothing here clears it.
        state.value = msg
    }
}
