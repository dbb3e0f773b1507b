package com.valraro.relay.logic

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Plus entitlement derivation.
 *
 * Every Plus surface renders from a [state] value. The derivation is
 * fail-closed:
 *
 *  - a cached verdict is trusted only while it was received within
 *    [CACHE_TRUST_MS]; offline, it also degrades to [State.CHECKING] once the
 *    period end lies [GRACE_MS] or more in the past;
 *  - malformed cached verdicts and inconsistent server responses
 *    ([verdictFromServer]) are rejected;
 *  - a pending Play purchase only RENDERS as pending while the verdict grants
 *    no AI access, and never confers AI entitlement;
 *  - only [State.PLUS] / [State.PLUS_BILLING_ISSUE] hold the AI capability and
 *    the expanded quota.
 */
internal object PlusEntitlement {

    /** The base plan ids. */
    const val BASE_PLAN_YEARLY = "yearly"
    const val BASE_PLAN_MONTHLY = "monthly"
    const val PRODUCT_ID = "tencia_plus"

    /** How long a fetched verdict stays trusted. */
    const val CACHE_TRUST_MS: Long = 7 * 24 * 60 * 60 * 1000
    /** Offline tolerance past the period end. */
    const val GRACE_MS: Long = 7 * 24 * 60 * 60 * 1000
    /** How early the renewal reminder fires before the period end. */
    const val RENEWAL_REMINDER_MS: Long = 7 * 24 * 60 * 60 * 1000
    /** Re-check cadence once the reminder window has been handled or passed. */
    const val RENEWAL_RECHECK_MS: Long = 24 * 60 * 60 * 1000
    const val DAY_MS: Long = 24 * 60 * 60 * 1000

    /** Published price points in KRW. */
    const val PRICE_YEARLY_KRW = 29_000
    const val PRICE_MONTHLY_KRW = 3_900

    /**
     * The per-month breakdown of a yearly price given in micros: the yearly
     * amount divided by twelve and converted from micros, rounded half-up to
     * [fractionDigits] (clamped to 0..4) digits.
     */
    fun perMonthAmount(yearMicros: Long, fractionDigits: Int): BigDecimal =
        BigDecimal.valueOf(yearMicros)
            .divide(BigDecimal.valueOf(12_000_000), fractionDigits.coerceIn(0, 4), RoundingMode.HALF_UP)

    enum class Plan(val basePlanId: String) {
        YEARLY(BASE_PLAN_YEARLY),
        MONTHLY(BASE_PLAN_MONTHLY);

        companion object {
            /**
             * Exact, case-sensitive match; any other id yields null.
             */
            fun fromBasePlanId(id: String): Plan? = entries.firstOrNull { it.basePlanId == id }
        }
    }

    /** The six verdict statuses. `canceled_until` is the cancel-pending case:
     *  still Plus until the period end. `pending` never settles as Plus. */
    enum class Status(val wire: String) {
        ACTIVE("active"),
        IN_GRACE("in_grace"),
        ON_HOLD("on_hold"),
        EXPIRED("expired"),
        CANCELED_BUT_ACTIVE_UNTIL("canceled_until"),
        PENDING("pending");

        companion object {
            /**
             * Exact, case-sensitive match on the wire string; an unknown status yields null.
             */
            fun fromWire(s: String): Status? = entries.firstOrNull { it.wire == s }
        }
    }

    /** A verdict from the server, stamped with the device receipt time. */
    data class ServerVerdict(
        val plan: Plan,
        val status: Status,
        val periodEndMs: Long,
        val receivedAtMs: Long,
    )

    /** What every Plus surface renders from. */
    enum class State {
        FREE,
        /** Entitled, including the cancel-pending window before the period end. */
        PLUS,
        /** Entitled inside billing grace. */
        PLUS_BILLING_ISSUE,
        /** Purchase awaiting confirmation: either an unconfirmed Play purchase
         *  or a pending server verdict. */
        PENDING,
        /** Verdict says Plus but the cache is stale or offline-unverifiable. */
        CHECKING,
    }

    /**
     * Derive the render state. [cached] is the last verdict (null when none);
     * a malformed one counts as absent. [playPurchaseUnconfirmed] turns a
     * non-entitled result into [State.PENDING].
     */
    fun state(cached: ServerVerdict?, playPurchaseUnconfirmed: Boolean, now: Long, online: Boolean): State {
        // A malformed cache counts as absent and renders FREE, so it can never grant access.
        val stored = if (cached != null && cached.wellFormed(now)) judge(cached, now, online) else State.FREE
        // An entitled verdict outranks an unconfirmed Play purchase. Otherwise the flag turns
        // FREE, CHECKING and PENDING into PENDING.
        if (aiAllowed(stored)) return stored
        return if (playPurchaseUnconfirmed) State.PENDING else stored
    }

    private fun judge(v: ServerVerdict, now: Long, online: Boolean): State {
        val stored = when (v.status) {
            Status.ACTIVE -> State.PLUS
            Status.IN_GRACE -> State.PLUS_BILLING_ISSUE
            // At or after the period end this returns FREE at once, ahead of the trust and grace
            // checks below.
            Status.CANCELED_BUT_ACTIVE_UNTIL -> if (now < v.periodEndMs) State.PLUS else return State.FREE
            Status.ON_HOLD -> return State.FREE // payment lapsed — AI cuts off immediately
            Status.EXPIRED -> return State.FREE
            Status.PENDING -> return State.PENDING // never settles as Plus
        }
        // Past the trust window an entitled cache degrades to CHECKING; offline,
        // it also degrades once the period end lies GRACE_MS or more behind.
        if (now - v.receivedAtMs >= CACHE_TRUST_MS) return State.CHECKING
        // Only ACTIVE and IN_GRACE reach here. Example: offline with the period end seven days
        // past gives CHECKING. Online, only the trust window degrades the state.
        if (!online && now - v.periodEndMs >= GRACE_MS) return State.CHECKING
        return stored
    }

    /**
     * Build a verdict from a server response. An unknown status yields null.
     * For the in-window statuses (active / in_grace / canceled_until) a
     * non-positive [expiryMs] or an unresolved [planId] yields null; for the
     * other statuses an unresolved plan falls back to [Plan.MONTHLY].
     */
    fun verdictFromServer(planId: String?, statusWire: String, expiryMs: Long, receivedAtMs: Long): ServerVerdict? {
        val status = Status.fromWire(statusWire) ?: return null
        val inWindow = status == Status.ACTIVE || status == Status.IN_GRACE ||
            status == Status.CANCELED_BUT_ACTIVE_UNTIL
        // Other statuses keep expiryMs as given, even zero. A cached verdict with a non-positive
        // period end fails wellFormed and renders FREE.
        if (inWindow && expiryMs <= 0L) return null
        // A null or unknown plan id falls to null for in-window statuses, which the elvis below
        // turns into a null result. Other statuses fall back to MONTHLY.
        val plan = planId?.let { Plan.fromBasePlanId(it) } ?: (if (inWindow) null else Plan.MONTHLY)
            ?: return null
        return ServerVerdict(plan, status, expiryMs, receivedAtMs)
    }

    /** A verdict is usable only when its period end and receipt time are
     *  positive and the receipt time is not in the future. */
    private fun ServerVerdict.wellFormed(now: Long): Boolean =
        periodEndMs > 0 && receivedAtMs > 0 && receivedAtMs <= now

    /** True only when the rendered state holds the AI capability. */
    fun aiAllowed(state: State): Boolean = state == State.PLUS || state == State.PLUS_BILLING_ISSUE

    /** Plus gets the Plus quota; every other state keeps the free quota. */
    fun quotaPlan(state: State): AiTranscribeQuota.Plan =
        if (aiAllowed(state)) AiTranscribeQuota.Plan.PLUS else AiTranscribeQuota.Plan.FREE

    /** Subscription offers are shown ONLY in the FREE state. */
    fun offersPlus(state: State): Boolean = state == State.FREE

    /**
     * Whether the yearly renewal reminder should fire now: reminders are
     * [enabled], the plan is yearly, the renewal is at most
     * [RENEWAL_REMINDER_MS] ahead and still in the future, and no reminder
     * was already recorded for this renewal ([remindedForMs]).
     */
    fun renewalReminderDue(now: Long, nextRenewalMs: Long, plan: Plan, enabled: Boolean, remindedForMs: Long = 0L): Boolean =
        enabled && plan == Plan.YEARLY && nextRenewalMs > 0L && now >= 0L &&
            remindedForMs != nextRenewalMs && nextRenewalMs - now in 1..RENEWAL_REMINDER_MS

    /** Verdict overload: only an active, well-formed verdict received within
     *  [CACHE_TRUST_MS] can warrant a reminder. */
    fun renewalReminderDue(
        verdict: ServerVerdict?,
        now: Long,
        enabled: Boolean,
        remindedForMs: Long = 0L,
    ): Boolean {
        // IN_GRACE and cancel-pending verdicts never trigger a reminder, and neither does a
        // verdict stamped in the future.
        val v = verdict?.takeIf { it.status == Status.ACTIVE && it.wellFormed(now) } ?: return false
        // A verdict received seven or more days ago never warrants a reminder, whatever its period
        // end.
        if (now - v.receivedAtMs >= CACHE_TRUST_MS) return false
        return renewalReminderDue(now, v.periodEndMs, v.plan, enabled, remindedForMs)
    }

    /**
     * When the next renewal check should run for the cached [verdict], or
     * null when no check is needed. Only active yearly verdicts with a period
     * end qualify while reminders are [enabled]. The result is never earlier
     * than [notBefore].
     */
    fun renewalCheckAt(verdict: ServerVerdict?, now: Long, enabled: Boolean, remindedForMs: Long, notBefore: Long = 0L): Long? =
        if (verdict != null && enabled && verdict.plan == Plan.YEARLY && verdict.status == Status.ACTIVE && verdict.periodEndMs > 0L) {
            val p = verdict.periodEndMs
            // Example: period end on day 30, now day 20, not yet reminded: base = max(day 20, day
            // 23) = day 23, the start of the reminder window.
            val base = if (remindedForMs != p && now < p) {
                maxOf(now, p - RENEWAL_REMINDER_MS) // reminder window still ahead → check at its start (now at the latest)
            } else {
                // Example: reminded for day 30, now day 25: next check day 31. Past the period
                // end, the next check is one day after now.
                maxOf(p, now) + RENEWAL_RECHECK_MS // already reminded or past the period end: check again a day later
            }
            // notBefore only delays the check, never advances it.
            maxOf(base, notBefore)
        } else {
            null
        }
}
