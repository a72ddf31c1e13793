package com.dalrono.signal.rec

/**
 * What the capture engine is doing right now. [STARTING] is the window where a start is in
 * flight but recording has not begun yet.
 */
enum class RecPhase { IDLE, STARTING, RECORDING, STOPPING }
