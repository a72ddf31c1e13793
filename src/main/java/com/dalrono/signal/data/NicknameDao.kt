/*
 * Room access to stored nicknames: watch the whole table, save one nickname, or remove one by key.
 */
package com.dalrono.signal.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NicknameDao {
    /**
     * Emits the full list again after each change to the nicknames table.
     */
    @Query("SELECT * FROM nicknames")
    fun observe(): Flow<List<NicknameEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(n: NicknameEntity)

    @Query("DELETE FROM nicknames WHERE `key` = :key")
    suspend fun delete(key: String)
}
