package com.valraro.relay.logic

/**
 * Pure decisions behind the readiness checks.
 *
 * A need is blocking unless [advisory] says otherwise; advisory needs are
 * shown but do not block.
 */
object ReadinessPolicy {

    /**
     * Only the when in advisory() decides which needs block. AUTO_OFF falls in the blocking branch
     * there even though it has no group label here.
     */
    enum class Need {
        MIC, ALERTS, PHONE_STATE,               // own perms (blocking)
        HELPER, LISTENER, SENT_READER,          // consumer state (blocking)
        AUTO_OFF,
        BATTERY, HELPER_BATTERY, HIBERNATION,   // advisory
        OS_UPDATED, OTHER_RECORDER,             // advisory
        RECENT_FAILED,                          // advisory
        OTHER,                                  // unexplained (blocking)
    }

    data class Facts(
        val mic: Boolean,
        val alerts: Boolean,
        val phoneState: Boolean,
        val batteryFree: Boolean,
        val hibernationExempt: Boolean,
        val helper: Boolean,
        val listener: Boolean,
        val sentReader: Boolean,
    )

    /** All good: own permissions and exemptions, plus the helper (consumer) or listener and sent reader. */
    fun allGood(consumer: Boolean, f: Facts): Boolean = f.mic && f.alerts && f.phoneState &&
        f.batteryFree && f.hibernationExempt && (if (consumer) f.helper else f.listener && f.sentReader)

    /** Advisory vs blocking. Only genuine blockers return false. */
    fun advisory(need: Need): Boolean = when (need) {
        /**
         * The when has no else branch, so adding a Need will not compile until it is placed in one
         * of the two groups.
         */
        Need.BATTERY, Need.HELPER_BATTERY, Need.HIBERNATION,
        Need.OS_UPDATED, Need.OTHER_RECORDER, Need.RECENT_FAILED -> true
        Need.MIC, Need.ALERTS, Need.PHONE_STATE,
        Need.HELPER, Need.LISTENER, Need.SENT_READER, Need.AUTO_OFF, Need.OTHER -> false
    }

    /**
     * An empty list is not blocking.
     */
    fun blocking(needs: List<Need>): Boolean = needs.any { !advisory(it) }

    /** Onboarding is needed while any non-optional step is not done. */
    fun onboardingNeeded(steps: List<Step>): Boolean = steps.any { !it.done && !it.optional }

    data class Step(val done: Boolean, val optional: Boolean)

    /** Order a needs list advisory-last, stable otherwise. */
    fun order(needs: List<Need>): List<Int> =
        needs.indices.sortedBy { if (advisory(needs[it])) 1 else 0 }

    /**
     * Failed-heal streak: walking the newest-first log, count the leading
     * failures that are newer than the last good audible; the walk stops at the
     * first entry that is not such a failure. A streak of [FAILED_STREAK] or
     * more counts.
     */
    fun failedStreak(newestFirst: List<Pair<Boolean, Long>>, lastAudibleAt: Long): Boolean {
        // The walk stops at the first success or at the first failure at or before lastAudibleAt
        // (the comparison is strict). Example: [fail@10, fail@9, ok@8] with lastAudibleAt 5 gives
        // 2, which counts. With lastAudibleAt 9 only fail@10 qualifies.
        val streak = newestFirst.takeWhile { (failed, at) -> failed && at > lastAudibleAt }
        return streak.size >= FAILED_STREAK
    }

    const val FAILED_STREAK = 2

    /**
     * With max 2, totals up to 3 are shown in full. A total of 4 shows 2 plus a "more" marker.
     * Negative totals show 0 with no marker.
     */
    const val LIST_MAX = 2

    /** Collapsed-list size for N items: shows all ≤ max+1; else LIST_MAX (+more). */
    fun listShown(total: Int): Int = if (total <= LIST_MAX + 1) total.coerceAtLeast(0) else LIST_MAX
    fun listMore(total: Int): Boolean = listShown(total) < total
}
