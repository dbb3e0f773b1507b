package com.valraro.relay.logic

/**
 * When a failed backup may be reported, and how often it is allowed to repeat.
 * Pure so the decisions can be tested.
 */
object BackupAlert {

    /** One day: an alert is repeated at most this often. */
    const val MIN_GAP_MS = 24 * 60 * 60 * 1000L

    /** Three days: how long the destination may stay unreachable before that is alerted. */
    const val UNREACHABLE_ALERT_MS = 3 * 24 * 60 * 60 * 1000L

    /**
     * Whether a transfer failure means "the device is away": the destination was
     * unreachable, or the transfer was aborted after the network changed.
     */
    fun awayFailure(kind: NetFailure, networkChanged: Boolean): Boolean =
        kind == NetFailure.UNREACHABLE || (kind == NetFailure.ABORTED && networkChanged)

    /** The network at one point of a transfer: the active network and the local
     *  addresses it carried then. */
    data class NetSnapshot(val active: Long, val local: Set<Long>)

    /** True when no network is active now, the active one differs from the start, or a
     *  local address from the start is gone. */
    fun networkChanged(start: NetSnapshot, now: NetSnapshot): Boolean {
        // An active value of 0 means no network and always counts as a change, even when the start
        // was also 0.
        if (now.active == 0L || now.active != start.active) return true
        // Only lost addresses count. Start {1, 2} and now {1, 2, 3} is no change, but now {1} is.
        return start.local.any { it !in now.local }
    }

    /** True when an alert was decided but is not posted. */
    fun defersNewFailure(decided: Boolean, posts: Boolean): Boolean = decided && !posts

    /**
     * Always true when not a consumer; otherwise only when an alert was decided.
     */
    fun endOfCallAlert(consumer: Boolean, decided: Boolean): Boolean = !consumer || decided

    /** The next value of the all-transfers-good flag: a failure clears it, an attempt
     *  without one sets it, otherwise it stays. */
    fun nextOk(previousOk: Boolean, attempted: Boolean, failed: Boolean): Boolean =
        if (failed) false else previousOk || attempted

    /**
     * The next value of the unreachable-since timestamp: set to [now] when an
     * unreachable failure starts, kept while it lasts, cleared by any other failure or
     * an attempt, and otherwise left as it is.
     */
    fun nextUnreachableSince(previous: Long, attempted: Boolean, failed: Boolean, unreachable: Boolean, now: Long): Long =
        if (failed && unreachable) {
            // A missing or future timestamp restarts at now.
            if (previous in 1..now) previous else now
        } else if (failed || attempted) 0L else previous

    /** True when an alert was decided and posted. */
    fun recordsAlert(decided: Boolean, posts: Boolean): Boolean = decided && posts

    /**
     * Returns whether to post the alert now.
     *
     * A [needsUser] failure is due right away. Otherwise an unreachable destination is
     * only due once it has been so for [UNREACHABLE_ALERT_MS], and any other failure
     * only when transfers were good before. Never more than once per [MIN_GAP_MS].
     */
    fun shouldAlert(
        failed: Boolean,
        previousOk: Boolean,
        needsUser: Boolean,
        lastAlertAt: Long,
        now: Long,
        unreachableSince: Long = 0,
    ): Boolean {
        if (!failed) return false
        // Due at once when transfers were good before this failure or the user has to act.
        val emergency = previousOk || needsUser
        var due = emergency
        // An ongoing unreachable spell overrides previousOk. Unreachable since two days ago is not
        // due, since three days ago is, and a start after now is never due.
        if (!needsUser && unreachableSince > 0) {
            due = unreachableSince <= now && now - unreachableSince >= UNREACHABLE_ALERT_MS
        }
        if (!due) return false
        // A clock set backwards must not hold the alert back forever.
        return lastAlertAt <= 0 || lastAlertAt > now || now - lastAlertAt >= MIN_GAP_MS
    }

    /** The ways a transfer can fail. */
    enum class NetFailure { UNREACHABLE, ABORTED, OTHER }
}
