/*
 * Two-value grade; DETECTED comes before POSSIBLE in ordinal and natural sort order.
 */
package com.dalrono.signal.intel

enum class Level { DETECTED, POSSIBLE }
