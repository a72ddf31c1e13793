/*
 * Enumerates the USB connection states, from no device through permission and connecting to
 * connected, plus timeout, busy, error and disconnect outcomes. Each state carries its user-facing
 * text in label.
 */
package com.dalrono.signal.flipper

enum class FStatus(val label: String) {
    NO_DEVICE("USB: no Flipper connected"),
    DETECTED("Flipper detected"),
    UNVERIFIED("Unverified device: VID:PID matches, maker string doesn't"),
    PERMISSION_NEEDED("Waiting for Android USB permission"),
    PERMISSION_DENIED("USB permission denied"),
    CONNECTING("Connecting"),
    CONNECTED("Connected (RPC)"),
    UNSUPPORTED("Unsupported USB mode"),
    TIMEOUT("Timed out"),
    BUSY("Flipper busy"),
    ERROR("Error"),
    DISCONNECTED("Disconnected"),
}
