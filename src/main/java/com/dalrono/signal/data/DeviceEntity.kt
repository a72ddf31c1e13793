package com.dalrono.signal.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Сохранённые наблюдения за устройством
@Entity(tableName = "devices")
data class DeviceEntity(
    @PrimaryKey val key: String,
    val radio: String,
    val address: String,
    val name: String,
    val vendor: String,
    val ouiPrefix: String,
    val category: String,
    val randomized: Boolean,
    val firstSeen: Long,
    val lastSeen: Long,
    val seenCount: Int,
    val lastRssi: Int,
    val bestRssi: Int,
    val frequency: Int = 0,
    val channel: Int = 0,
    val security: String = "",
    val manufacturerId: Int = -1,
    val manufacturerName: String = "",
    val serviceUuids: String = "",
    val tracker: String = "",
    val rid: String = ""
)
