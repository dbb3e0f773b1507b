/*
 * Tracks monthly cloud transcription seconds and summary counts for each plan, with months cut at
 * UTC+9 midnight, and chooses cloud, on-device or refusal for each recording. Callers check
 * decide, then reserve the job's seconds and summary as in-flight so that concurrent jobs count
 * against the allowance. They later call settle with the same arguments, which releases the
 * reservation and, on success, moves it into the used totals. A Usage whose period key is not the
 * current month counts as zero, and reserve or settle replace it with a fresh record.
 */
package com.valraro.relay.logic

object AiTranscribeQuota {

    const val FREE_SECONDS_PER_MONTH: Long = 30 * 60
    const val PLUS_SECONDS_PER_MONTH: Long = 5 * 3600
    const val FREE_SUMMARIES_PER_MONTH = 30
    const val PLUS_SUMMARIES_PER_MONTH = 200

    private const val DAY_SECONDS = 86_400L
    private const val KST_OFFSET_SECONDS = 9 * 3600L

    enum class Plan { FREE, PLUS }

    enum class Decision { CLOUD_FULL, CLOUD_TRANSCRIBE, LOCAL, DENY }

    enum class Reason { NONE, QUOTA, OFFLINE }

    fun monthlySeconds(plan: Plan) =
        if (plan == Plan.PLUS) PLUS_SECONDS_PER_MONTH else FREE_SECONDS_PER_MONTH

    fun monthlySummaries(plan: Plan) =
        if (plan == Plan.PLUS) PLUS_SUMMARIES_PER_MONTH else FREE_SUMMARIES_PER_MONTH

    data class Usage(
        val periodKey: String = "",
        val cloudSeconds: Long = 0,
        val summaries: Int = 0,
        val inFlightSeconds: Long = 0,
        val summaryInFlight: Int = 0,
    ) {
        /**
         * In-flight reservations count as used, and negative fields are clamped to zero so they
         * can never raise the allowance.
         */
        val chargedSeconds get() = cloudSeconds.coerceAtLeast(0) + inFlightSeconds.coerceAtLeast(0)
        val chargedSummaries get() = summaries.coerceAtLeast(0).toLong() + summaryInFlight.coerceAtLeast(0)
    }

    fun periodKey(epochSeconds: Long): String {
        // Adding nine hours before the day division moves month boundaries to UTC+9 midnight, so
        // 15:00 UTC on a month's last day already falls in the next month.
        val kstDay = Math.floorDiv(epochSeconds + KST_OFFSET_SECONDS, DAY_SECONDS)
        return yearMonth(kstDay)
    }

    fun remainingSeconds(plan: Plan, usage: Usage, now: Long): Long {
        val charged = chargedSeconds(usage, now)
        // Example: FREE with 1500 used and 200 in flight leaves 100. Charges above the allowance
        // clamp to 0, and a record from another month leaves the full 1800.
        return (monthlySeconds(plan) - charged).coerceIn(0, monthlySeconds(plan))
    }

    fun remainingSummaries(plan: Plan, usage: Usage, now: Long): Int {
        val charged = chargedSummaries(usage, now)
        return (monthlySummaries(plan) - charged)
            .coerceIn(0, monthlySummaries(plan).toLong()).toInt()
    }

    data class Verdict(
        val decision: Decision,
        val reason: Reason,
        val remainingSeconds: Long,
        val remainingSummaries: Int,
    ) {
        val usesCloud: Boolean
            get() = decision == Decision.CLOUD_FULL || decision == Decision.CLOUD_TRANSCRIBE
        val summarizes: Boolean get() = decision == Decision.CLOUD_FULL
    }

    fun decide(
        plan: Plan,
        usage: Usage,
        now: Long,
        durationSeconds: Long,
        wantsSummary: Boolean,
        connected: Boolean,
        onDeviceAvailable: Boolean,
    ): Verdict {
        val remaining = remainingSeconds(plan, usage, now)
        val remainingSummaries = remainingSummaries(plan, usage, now)
        val duration = durationSeconds.coerceAtLeast(0)
        // The checks run in the order offline, seconds, summaries, so with no connection the
        // reason is OFFLINE even when the quota is also used up.
        if (!connected) {
            return Verdict(
                if (onDeviceAvailable) Decision.LOCAL else Decision.DENY,
                Reason.OFFLINE,
                remaining,
                remainingSummaries,
            )
        }
        // The whole recording must fit: with 100 seconds left, a 120-second job goes local or is
        // denied rather than being partly billed.
        if (remaining <= 0 || remaining < duration) {
            return Verdict(
                if (onDeviceAvailable) Decision.LOCAL else Decision.DENY,
                Reason.QUOTA,
                remaining,
                remainingSummaries,
            )
        }
        // A used-up summary allowance does not block transcription; the job falls back to a
        // transcript only, flagged QUOTA.
        if (wantsSummary && remainingSummaries <= 0) {
            return Verdict(Decision.CLOUD_TRANSCRIBE, Reason.QUOTA, remaining, remainingSummaries)
        }
        val decision = if (wantsSummary) Decision.CLOUD_FULL else Decision.CLOUD_TRANSCRIBE
        return Verdict(decision, Reason.NONE, remaining, remainingSummaries)
    }

    fun reserve(usage: Usage, now: Long, durationSeconds: Long, summary: Boolean): Usage {
        // A record from an earlier month is dropped here, so its in-flight reservations do not
        // carry over.
        val u = current(usage, now)
        return u.copy(
            inFlightSeconds = u.inFlightSeconds + durationSeconds.coerceAtLeast(0),
            summaryInFlight = u.summaryInFlight + if (summary) 1 else 0,
        )
    }

    fun settle(
        usage: Usage, now: Long, durationSeconds: Long, summary: Boolean, ok: Boolean,
    ): Usage {
        val u = current(usage, now)
        // In-flight counts are clamped at zero, so a settle whose reservation was dropped at a
        // month change never goes negative, while a successful job still adds its seconds to the
        // new month.
        val settled = u.copy(
            inFlightSeconds = (u.inFlightSeconds - durationSeconds.coerceAtLeast(0)).coerceAtLeast(0),
            summaryInFlight = (u.summaryInFlight - if (summary) 1 else 0).coerceAtLeast(0),
        )
        return if (ok) {
            settled.copy(
                cloudSeconds = u.cloudSeconds + durationSeconds.coerceAtLeast(0),
                summaries = u.summaries + if (summary) 1 else 0,
            )
        } else settled
    }

    // Starts a fresh usage record when the stored one belongs to an earlier period.
    private fun current(usage: Usage, now: Long): Usage {
        val key = periodKey(now)
        return if (usage.periodKey == key) usage else Usage(periodKey = key)
    }

    private fun chargedSeconds(usage: Usage, now: Long): Long =
        if (usage.periodKey == periodKey(now)) usage.chargedSeconds else 0

    private fun chargedSummaries(usage: Usage, now: Long): Long =
        if (usage.periodKey == periodKey(now)) usage.chargedSummaries else 0

    // Converts a count of days since 1970-01-01 into a "yyyy-MM" civil calendar key.
    private fun yearMonth(days: Long): String {
        val z = days + 719468
        val era = Math.floorDiv(z, 146097)
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val month = if (mp < 10) mp + 3 else mp - 9
        val year = yoe + era * 400 + if (month <= 2) 1 else 0
        return "%04d-%02d".format(year, month)
    }
}
