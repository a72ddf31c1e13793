/*
 * Sorts a finished recording into one of three states. Clean stops and limit hits are COMPLETE.
 * Faults that may leave a partial file are INTERRUPTED. Unusable output is FAILED. Codes it does
 * not know also fall into INTERRUPTED.
 */
package com.dalrono.signal.rec

/* Maps CameraX finalize error codes to RecState+reason. Stays pure (ints, no CameraX
   import). VideoRecordEvent.Finalize.ERROR_* constant values. */
object EndReasons {
    const val CX_NONE = 0
    const val CX_UNKNOWN = 1
    const val CX_FILE_SIZE_LIMIT = 2
    const val CX_INSUFFICIENT_STORAGE = 3
    const val CX_SOURCE_INACTIVE = 4
    const val CX_INVALID_OUTPUT = 5
    const val CX_ENCODING_FAILED = 6
    const val CX_RECORDER_ERROR = 7
    const val CX_NO_VALID_DATA = 8
    const val CX_DURATION_LIMIT = 9
    const val CX_RECORDING_GARBAGE_COLLECTED = 10

    /**
     * requested is the caller's stop reason and is used only when the error is CX_NONE; null gives
     * "stopped". An unlisted code such as 11 yields INTERRUPTED with "recording ended unexpectedly
     * (code 11)".
     */
    fun fromCameraX(error: Int, requested: String?): Pair<RecState, String> = when (error) {
        CX_NONE -> RecState.COMPLETE to (requested ?: "stopped")
        // This text and the size-limit text repeat the video caps in RecLimits, so changing those
        // caps means editing these strings too.
        CX_DURATION_LIMIT -> RecState.COMPLETE to "time limit reached (30 min)"
        CX_FILE_SIZE_LIMIT -> RecState.COMPLETE to "size limit reached (3.5 GB)"
        CX_INSUFFICIENT_STORAGE -> RecState.INTERRUPTED to "storage full; the file may be incomplete"
        CX_SOURCE_INACTIVE -> RecState.INTERRUPTED to "camera stopped (in use by another app, or closed by the system)"
        CX_RECORDER_ERROR -> RecState.INTERRUPTED to "recorder error; the file may be incomplete"
        CX_ENCODING_FAILED -> RecState.INTERRUPTED to "encoder error; the file may be incomplete"
        CX_INVALID_OUTPUT -> RecState.FAILED to "could not write the file"
        CX_NO_VALID_DATA -> RecState.FAILED to "no video data was recorded"
        else -> RecState.INTERRUPTED to "recording ended unexpectedly (code $error)"
    }
}
