/*
 * Room access to the sightings, places and pairs tables, each with the same suspend calls: read
 * every row, write a batch where a row with a matching primary key is replaced, delete given rows,
 * or empty the table.
 */
package com.dalrono.signal.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface IntelDao {
    @Query("SELECT * FROM sightings")
    suspend fun sightings(): List<SightingEntity>

    @Query("SELECT * FROM places")
    suspend fun places(): List<PlaceEntity>

    @Query("SELECT * FROM pairs")
    suspend fun pairs(): List<PairEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSightings(l: List<SightingEntity>)

    /**
     * Room matches each given entity to a row by primary key; entities with no matching row change
     * nothing.
     */
    @androidx.room.Delete
    suspend fun deleteSightings(l: List<SightingEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPlaces(l: List<PlaceEntity>)

    @androidx.room.Delete
    suspend fun deletePlaces(l: List<PlaceEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPairs(l: List<PairEntity>)

    /**
     * For pairs the match is on both a and b together.
     */
    @androidx.room.Delete
    suspend fun deletePairs(l: List<PairEntity>)

    @Query("DELETE FROM sightings")
    suspend fun clearSightings()

    @Query("DELETE FROM places")
    suspend fun clearPlaces()

    @Query("DELETE FROM pairs")
    suspend fun clearPairs()
}
