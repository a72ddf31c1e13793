/*
 * Pairs a ScannerFeed with a nullable distance in metres.
 */
package com.dalrono.signal.map

data class RankedFeed(val feed: ScannerFeed, val distanceM: Double?)
