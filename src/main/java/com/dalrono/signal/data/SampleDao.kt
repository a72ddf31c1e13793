/*
 * Stores and reads timestamped RSSI samples per key. Old rows are pruned either by a time cutoff
 * or by removing a count of the oldest rows across all keys.
 */
package com.dalrono.signal.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SampleDao {
    @Insert
    suspend fun insert(items: List<RssiSample>)

    /**
     * Uses the (key, ts) index and re-emits the ascending series whenever the table changes.
     */
    @Query("SELECT * FROM rssi_samples WHERE key = :key AND ts >= :since ORDER BY ts ASC")
    fun observe(key: String, since: Long): Flow<List<RssiSample>>

    @Query("DELETE FROM rssi_samples WHERE ts < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int

    /**
     * The subquery picks the ids of the drop rows with the smallest ts; returns the number of rows
     * deleted.
     */
    @Query("DELETE FROM rssi_samples WHERE id IN (SELECT id FROM rssi_samples ORDER BY ts ASC LIMIT :drop)")
    suspend fun deleteOldest(drop: Int): Int

    @Query("SELECT COUNT(*) FROM rssi_samples")
    suspend fun count(): Int

    @Query("DELETE FROM rssi_samples")
    suspend fun clear()

    /** Every retained sample since [since], oldest-first. */
    @Query("SELECT * FROM rssi_samples WHERE ts >= :since ORDER BY ts ASC")
    suspend fun since(since: Long): List<RssiSample>
}
