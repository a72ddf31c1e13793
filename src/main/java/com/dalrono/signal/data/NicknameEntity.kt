package com.dalrono.signal.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Кастомные имена (ники)
@Entity(tableName = "nicknames")
data class NicknameEntity(
    @PrimaryKey val key: String,
    val nickname: String,
    val updatedAt: Long
)
