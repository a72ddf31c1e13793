package com.dalrono.signal.rec

/** What kind of local capture the recorder makes, with its file extension and MIME type. */
enum class RecKind(val label: String, val ext: String, val mime: String) {
    /**
     * Entry names are persisted by RecDefaults.encode, so renaming one drops stored defaults.
     */
    AUDIO("Audio", "m4a", "audio/mp4"),
    VIDEO("Video + audio", "mp4", "video/mp4"),
}
