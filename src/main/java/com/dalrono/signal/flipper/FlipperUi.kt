/*
 * Holds everything the Flipper screen shows as one immutable value, and the defaults describe the
 * starting screen with no device, no listing and nothing busy.
 */
package com.dalrono.signal.flipper

/** Everything the Flipper screen renders. */
data class FlipperUi(
    val devices: List<UsbDesc> = emptyList(),
    val selected: String? = null,
    val status: FStatus = FStatus.NO_DEVICE,
    val phase: Phase? = null,
    val message: String = "",
    val snapshot: DeviceSnapshot? = null,
    val dir: String? = null,
    val entries: List<RemoteFile> = emptyList(),
    val truncated: Boolean = false,
    val busy: Boolean = false,
    val browseError: String? = null,
    val preview: FPreview? = null,
    val importedNote: String = "",
    val log: List<String> = emptyList(),
) {
    /**
     * Computed from status on every read, so a copied state can never disagree with status.
     */
    val connected: Boolean get() = status == FStatus.CONNECTED
}
