package com.dalrono.signal.rec

/** The four recorder states. */
enum class RecState { RECORDING, COMPLETE, INTERRUPTED, FAILED }
