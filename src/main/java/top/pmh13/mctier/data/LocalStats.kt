/*
 * Holds a snapshot of usage figures as an immutable data class; every field has a default, so
 * LocalStats() is the empty state with hasData false.
 */
package top.pmh13.mctier.data

/**
 * The default mostActiveBucket of -1 is outside the indices 0 to 3 of the four default buckets, so
 * it can't be mistaken for a real bucket.
 */
data class LocalStats(
    val totalOnlineMs: Long = 0L,
    val joinCount: Int = 0,
    val hostCount: Int = 0,
    val memberCount: Int = 0,
    val maxSessionMs: Long = 0L,
    val avgSessionMs: Long = 0L,
    val firstUseTs: Long = 0L,
    val lastOnlineTs: Long = 0L,
    val usedDays: Int = 0,
    // One counter per bucket, four buckets
    val buckets: List<Int> = listOf(0, 0, 0, 0),
    val mostActiveBucket: Int = -1,
    val partners: List<RecentPlayer> = emptyList(),
    val uniquePartners: Int = 0,
    val hasData: Boolean = false
)
