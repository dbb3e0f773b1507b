package com.valraro.relay.logic

/**
 * A one-line summary of recent recording outcomes.
 *
 * It reduces call outcomes to one line of counts: how many calls came out ok, how many were
 * interrupted, how many ended in a silent capture, how many were too short, and how often each
 * detected service appeared. It works only on counts and service labels, so it carries no phone
 * number, file name, timestamp, or call content.
 *
 * Pure and free of any filesystem access so it is unit-testable; the caller adapts its own
 * call model to [Call].
 */
object RecordingHealth {
    /** Calls shorter than this (milliseconds) are counted as "short". */
    const val SHORT_MS = 3_000L

    /**
     * A single summary line for the first [limit] entries of [calls]. Returns `"0"` for an empty
     * history; otherwise a mid-dot separated breakdown followed by the detected services, busiest
     * first.
     */
    fun summarize(calls: List<Call>, limit: Int = 20): String {
        // take returns the whole list when limit exceeds its size, and throws on a negative limit.
        val window = calls.take(limit)
        if (window.isEmpty()) return "0"
        val interrupted = window.count { !it.complete }
        val silent = window.count { it.complete && it.silenced }
        val short = window.count { it.complete && !it.silenced && it.durationMs < SHORT_MS }
        // The four buckets never overlap: incomplete wins over silenced, and silenced wins over
        // short. For example, 5 calls with 1 incomplete, 1 silenced and 1 short give ok 2.
        val ok = window.size - interrupted - silent - short
        // Count of recordings per detected service, busiest first.
        val services = window.groupingBy { it.service }.eachCount().entries
            .sortedByDescending { it.value }
            .joinToString(" ") { "${it.key} ${it.value}" }
        return "${window.size} · ok $ok · interrupted $interrupted · silent $silent · short $short · $services"
    }

    /**
     * One recording's outcome, reduced to the fields the summary needs. Carries no number, file
     * name, timestamp, or content.
     */
    data class Call(
        val service: String,
        val complete: Boolean,
        val silenced: Boolean,
        val durationMs: Long,
    )
}
