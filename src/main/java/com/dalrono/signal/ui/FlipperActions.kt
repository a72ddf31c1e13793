package com.dalrono.signal.ui

/** User actions from the Flipper tab. */
class FlipperActions(
    val onConnect: (forceBonded: Boolean) -> Unit,
    val onDisconnect: () -> Unit,
    val onRefresh: () -> Unit,
    val onSelect: (String?) -> Unit,      // provider id, or null = no active bridge
    val onBrowse: (String?) -> Unit,      // directory to open, or null = default staging dir
    val onPreview: (String) -> Unit,      // file path to read-preview
    val onClosePreview: () -> Unit,
    val onImport: () -> Unit,             // move checked files into on-device import folders
    val onDeleteImport: (String) -> Unit, // delete one imported file by its full path
    val onCopyDiag: () -> Unit,
    val onClose: () -> Unit,
)
