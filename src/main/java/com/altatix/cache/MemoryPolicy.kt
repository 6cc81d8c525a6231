package com.altatix.cache

import java.time.Duration

/**
 * Bounds of one cache: at most [maxEntries] entries, each dropped [ttl] after it was written or
 * [idleTtl] after it was last read, and, with a weigher, at most [maxWeight] in all.
 */
data class MemoryPolicy(
    val maxEntries: Long,
    val ttl: Duration? = null,
    val idleTtl: Duration? = null,
    val maxWeight: Long? = null,
)
