package com.valraro.relay.logic

object PlaybackResume {
    // Within this distance of the end we treat the track as finished: clear the
    // saved position so reopening it starts from the beginning, not a stub at the end.
    const val END_SLACK_MS = 1_000L

    // A bound on the saved-positions map. Keep the most-recently-saved entries
    // and let oldest-saved fall off.
    const val MAX_KEPT = 200

    /** Where to resume from, or null to start fresh. [stored] is the raw map value ("posMs:savedAtMs"). */
    fun position(stored: String?): Long? {
        // A value without ':' is read whole, so "1500" still resumes at 1500.
        val p = stored?.substringBefore(':')?.toLongOrNull()
        // Zero or negative means start fresh, which is how afterStop's 0 clears a finished track.
        return if (p != null && p > 0) p else null
    }

    /** The saved-at epoch ms from a stored "posMs:savedAtMs" value — 0 for a malformed value
     *  (sorts first, i.e. evicted first). */
    internal fun savedAt(stored: String?): Long = stored?.substringAfter(':', "")?.toLongOrNull() ?: 0L

    /** The keys this map exceeds [max] by, oldest-saved first — what a caller must prune.
     *  Empty when within bound. */
    fun overflow(stored: Map<String, String>, max: Int = MAX_KEPT): List<String> {
        if (stored.size <= max) return emptyList()
        // With 203 entries and max 200, the 3 oldest-saved keys are returned. Malformed values
        // count as 0 and go first, and ties keep map order.
        return stored.entries.sortedBy { savedAt(it.value) }.take(stored.size - max).map { it.key }
    }

    /** The position to keep after stopping at [atMs], or 0 when at or near the end. */
    fun afterStop(atMs: Long, totalMs: Long): Long {
        val at = atMs.coerceAtLeast(0L)
        // With a total of 60_000, stopping at 59_200 clears to 0 because it is at or past 59_000.
        // An unknown total (0 or less) never clears.
        return if (totalMs > 0 && at >= totalMs - END_SLACK_MS) 0L else at
    }

    /**
     * The value to persist: "posMs:savedAtMs" so [overflow] can evict oldest-saved while
     * [position] still reads the leading posMs.
     */
    fun encode(atMs: Long, savedAt: Long): String = "$atMs:$savedAt"
}
