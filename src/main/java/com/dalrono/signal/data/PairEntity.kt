/*
 * The primary key is a and b together, so (a, b) and (b, a) are separate rows.
 */
package com.dalrono.signal.data

import androidx.room.Entity

@Entity(tableName = "pairs", primaryKeys = ["a", "b"])
data class PairEntity(
    val a: String,
    val b: String,
    val windows: Int,
    val firstSeen: Long,
    val lastSeen: Long,
    val places: String,
)
