package com.dalrono.signal.scan

import com.dalrono.signal.data.DeviceEntity

/**
 * Function reference to [ScanEngine.clusterable] on the given engine.
 */
class DirtyClusterable(private val receiver: ScanEngine) : (DeviceEntity) -> Boolean {
    /**
     * Every call goes to the engine captured at construction.
     */
    override fun invoke(d: DeviceEntity): Boolean = receiver.clusterable(d)
}
