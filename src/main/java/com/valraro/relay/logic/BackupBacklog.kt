package com.valraro.relay.logic

/**
 * Pick rule for the upload batch: newest first, capped per round.
 */
object BackupBacklog {

    /** [now] = what to send this round; [remaining] = pending beyond the cap. */
    data class Pick<T>(val now: List<T>, val remaining: Int)

    /** Pending (per [pending]) parts, newest ([newest]) first, capped to [limit] (<=0 -> 0, never a crash). */
    fun <T> pick(sessions: List<T>, pending: (T) -> Boolean, newest: (T) -> Long, limit: Int): Pick<T> {
        val sorted = sessions.filter(pending).sortedByDescending(newest)
        /**
         * take throws on a negative count, so the limit is clamped first; e.g. 5 pending, limit 2
         * -> 2 now, 3 remaining.
         */
        val now = sorted.take(limit.coerceAtLeast(0))
        return Pick(now, sorted.size - now.size)
    }

    /** Parts that still need uploading, in order (already-sent ones skipped, index kept). */
    fun <T> unsent(parts: List<T>, sent: (T) -> Boolean): List<IndexedValue<T>> =
        parts.withIndex().filter { !sent(it.value) }
}
