/*
 * Enumerates three kinds of feed source: feed, archive and directory.
 */
package com.dalrono.signal.map

enum class FeedKind { FEED, ARCHIVE, DIRECTORY }
