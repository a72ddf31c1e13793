package com.dalrono.signal.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One RSSI sample for a [key] at time [ts]. */
@Entity(tableName = "rssi_samples", indices = [Index(value = ["key", "ts"])])
data class RssiSample(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val key: String,
    val ts: Long,
    val rssi: Int,
)
