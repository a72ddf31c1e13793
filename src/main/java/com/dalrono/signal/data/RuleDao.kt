/*
 * Room access to the rules table: a live ordered list plus single-row insert, update and delete.
 */
package com.dalrono.signal.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RuleDao {
    /**
     * Enabled rules come first, and the newest come first within each group.
     */
    @Query("SELECT * FROM rules ORDER BY enabled DESC, createdAt DESC")
    fun observe(): Flow<List<RuleEntity>>

    @Insert
    suspend fun insert(r: RuleEntity): Long

    @Update
    suspend fun update(r: RuleEntity)

    @Delete
    suspend fun delete(r: RuleEntity)
}
