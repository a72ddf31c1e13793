/*
 * Forwards each emitted nickname list to the wrapped collector as a key-to-nickname map.
 */
package com.dalrono.signal.scan

import com.dalrono.signal.data.NicknameEntity
import kotlinx.coroutines.flow.FlowCollector

class NicknameMapCollector(private val collector: FlowCollector<Map<String, String>>) : FlowCollector<List<NicknameEntity>> {
    /**
     * Duplicate keys keep the last entity.
     */
    override suspend fun emit(value: List<NicknameEntity>) = collector.emit(value.associate { it.key to it.nickname })
}
