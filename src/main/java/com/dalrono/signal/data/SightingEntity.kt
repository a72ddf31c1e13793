/*
 * Room row summarising one key's presence at one place. The composite key allows one row per pair,
 * and placeId is indexed for place queries.
 */
package com.dalrono.signal.data

import androidx.room.Entity
import androidx.room.Index

/** Aggregated presence: one row per (device, place). */
@Entity(tableName = "sightings", primaryKeys = ["key", "placeId"],
        indices = [Index("placeId")])
data class SightingEntity(
    val key: String,
    val placeId: Long,
    val firstSeen: Long,
    val lastSeen: Long,
    val windows: Int,
    val rssiMax: Int,
    val rssiSum: Long,
)
