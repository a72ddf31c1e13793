/*
 * Holds an immutable snapshot of lock, privacy, notification, storage and camera flags; as a data
 * class it is changed through copy() and compared by value.
 */
package com.dalrono.signal.ui

import com.dalrono.signal.rec.RecDefaults

/**
 * Only the last three fields have defaults, so every flag and freeBytes must be given explicitly.
 */
data class SafetyState(
    val lockSet: Boolean,
    val lockOnLeave: Boolean,
    val hideRecents: Boolean,
    val biometricAvailable: Boolean,
    val biometric: Boolean,
    val lockAfterRecStart: Boolean,
    val notificationsAllowed: Boolean,
    val freeBytes: Long,
    val hasCamera: Boolean,
    val recDefaults: RecDefaults? = null,
    val recSetup: Boolean = false,
    val notice: String = "",
)
