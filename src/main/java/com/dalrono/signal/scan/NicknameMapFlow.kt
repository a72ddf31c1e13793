/*
 * Maps a nickname-list flow to key-to-nickname maps by collecting the source through
 * NicknameMapCollector.
 */
package com.dalrono.signal.scan

import com.dalrono.signal.data.NicknameEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NicknameMapFlow(private val source: Flow<List<NicknameEntity>>) : Flow<Map<String, String>> {
    /**
     * Each collect starts a fresh collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) = source.collect(
        NicknameMapCollector(
            collector,
        ),
    )
}
