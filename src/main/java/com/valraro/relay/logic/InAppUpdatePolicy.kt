package com.valraro.relay.logic

/**
 * When the in-app update prompt goes on-screen.
 *
 * Ask only if priority >= [MIN_PRIORITY] or the pending version is at least
 * [STALE_DAYS] old; re-ask after 24h for urgent updates, 72h otherwise.
 */
object InAppUpdatePolicy {
    const val MIN_PRIORITY = 4
    const val STALE_DAYS = 14

    /**
     * 24h is 86_400_000 ms and 72h is 259_200_000 ms.
     */
    const val ASK_GAP_URGENT_MS = 24L * 60 * 60 * 1000
    const val ASK_GAP_STALE_MS = 72L * 60 * 60 * 1000

    /** True if the update is urgent or stale enough to ask about. */
    fun worthAsking(priority: Int, stalenessDays: Int?): Boolean =
        priority >= MIN_PRIORITY || (stalenessDays != null && stalenessDays >= STALE_DAYS)

    /**
     * A [lastAskAt] below 1 (never asked) or later than [now] allows an ask.
     */
    fun shouldAsk(
        available: Boolean,
        flexibleAllowed: Boolean,
        priority: Int,
        stalenessDays: Int?,
        busy: Boolean,
        lastAskAt: Long,
        now: Long,
    ): Boolean {
        if (!available || !flexibleAllowed || busy) return false
        if (!worthAsking(priority, stalenessDays)) return false
        // Priority alone picks the gap, so an update that is both urgent and stale waits only 24h.
        val required = if (priority >= MIN_PRIORITY) ASK_GAP_URGENT_MS else ASK_GAP_STALE_MS
        // A lastAskAt after now, as when the clock moved back, allows an ask instead of blocking
        // until the clock catches up.
        return lastAskAt < 1L || lastAskAt > now || now - lastAskAt >= required
    }

    /** Busy while recording or while the audio mode is 1..6; a null mode is not busy. */
    fun busy(audioMode: Int?, recording: Boolean): Boolean =
        recording || (audioMode != null && audioMode in 1..6)

    /**
     * A downloaded update still waits while recording or in an audio mode 1..6.
     */
    fun mayRestart(downloaded: Boolean, busy: Boolean): Boolean = downloaded && !busy
}
