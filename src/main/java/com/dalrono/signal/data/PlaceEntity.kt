package com.dalrono.signal.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A learned place. */
@Entity(tableName = "places")
data class PlaceEntity(
    @PrimaryKey val id: Long,
    val cell: String,
    val anchors: String,
    val firstSeen: Long,
    val lastSeen: Long,
    val visits: Int,
    val dwellMs: Long,
    val visitStart: Long,
    val learnedAt: Long,
)
