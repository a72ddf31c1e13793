package com.dalrono.signal.ui

/** "Lock reading" sheet state. */
data class LockUi(
    val waitMs: Long = 0L,
    val message: String = "",
    val busy: Boolean = false,
)
