package com.altatix.cache

import java.time.Duration

/**
 * How much an in-memory cache keeps: at most [maxEntries] entries, each for [expireAfter] after it
 * was loaded.
 */
data class MemoryPolicy(
    val maxEntries: Long,
    val expireAfter: Duration,
)
