/*
 * Room access to the devices table with suspend calls: read every row, write a batch, or empty the
 * table.
 */
package com.dalrono.signal.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DeviceDao {
    @Query("SELECT * FROM devices")
    suspend fun all(): List<DeviceEntity>

    /**
     * A row whose key already exists is overwritten whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(items: List<DeviceEntity>)

    @Query("DELETE FROM devices")
    suspend fun clear()
}
