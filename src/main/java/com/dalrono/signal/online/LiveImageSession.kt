/*
 * Each refreshOnce call fetches one camera image and folds the result into frame, which persists
 * between calls. Cameras that are out of service or have no image URL skip the network and are
 * marked offline.
 */
package com.dalrono.signal.online

/** Refreshes one camera's live image, verifying the data and tracking offline state. */
class LiveImageSession(
    private val client: OnlineClient,
    val info: LiveCamInfo,
) {
    var frame: LiveFrame = LiveFrame(offline = !info.inService)
        private set

    fun refreshOnce(): LiveFrame {
        val url = info.imageUrl
        if (!info.inService || url == null) {
            frame = frame.copy(loading = false, offline = true)
            return frame
        }
        // The condition is sent only while an image is held, so a NotModified reply always has old
        // bytes to keep.
        val imgCondition = if (frame.image != null) frame.imageTimeMs else null
        frame = when (val r = client.fetch(url, Purpose.LIVE_IMAGE, imgCondition, 12_000)) {
            is NetResult.Ok -> if (r.body.size < 100 || !looksLikeImage(r.body)) {
                // Short or unrecognized bodies keep the previous image but record BAD_DATA.
                frame.copy(loading = false, error = NetResult.Fail(NetError.BAD_DATA))
            } else {
                // A fresh frame resets error, offline and loading to their defaults.
                LiveFrame(r.body, r.lastModifiedMs, r.fetchedAtMs)
            }
            is NetResult.NotModified -> frame.copy(loading = false, error = null, offline = false, fetchedAtMs = r.fetchedAtMs)
            is NetResult.Fail -> frame.copy(loading = false, error = r, offline = r.error == NetError.NOT_FOUND)
        }
        return frame
    }

    companion object {
        /** Checks for JPEG, PNG or GIF magic bytes. */
        fun looksLikeImage(b: ByteArray): Boolean = b.size > 4 && (
            (b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) ||
                (b[0] == 0x89.toByte() && b[1] == 0x50.toByte()) ||
                (b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte())
        )
    }
}
