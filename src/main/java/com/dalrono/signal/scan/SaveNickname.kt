package com.dalrono.signal.scan

import com.dalrono.signal.data.NicknameEntity

/**
 * Saves the trimmed nickname (at most 40 chars) for a device key; an empty one clears it.
 */
internal suspend fun saveNickname(nick: String, engine: ScanEngine, key: String) {
    // Trimming before truncating means whitespace-only input clears the nickname instead of saving
    // blanks.
    val s = nick.trim().take(40)
    if (s.isEmpty()) engine.db.nicknames().delete(key)
    else engine.db.nicknames().upsert(NicknameEntity(key, s, System.currentTimeMillis()))
}
