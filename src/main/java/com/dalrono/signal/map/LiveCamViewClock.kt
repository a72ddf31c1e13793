package com.dalrono.signal.map

// Clock handed to LiveCamView's poller.
internal object LiveCamViewClock : () -> Long {
    /**
     * Wall-clock epoch milliseconds, which can jump if the device time changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
