package com.valraro.relay.logic

/**
 * Decides whether an outgoing call was answered, from the dialer's on-screen call timer and from
 * scans of the dialing screen.
 */
object OutgoingAnswer {
    const val ANSWERED = "answered"
    const val UNANSWERED = "unanswered"
    const val UNKNOWN = "unknown"

    /** Bottom-timer view ids per dialer package. */
    private val timerIds = mapOf(
        "com.google.android.dialer" to "com.google.android.dialer:id/contactgrid_bottom_timer",
        "com.android.dialer" to "com.android.dialer:id/contactgrid_bottom_timer",
        "com.android.incallui" to "com.android.incallui:id/elapsedTime",
    )

    /** True when [viewId] is a known bottom-timer for [pkg]. */
    fun knownTimerId(pkg: String, viewId: String?): Boolean =
        viewId != null && timerIds[pkg] == viewId

    /** Chains whose window ended more than this before the dial are stale leftovers. */
    const val DIAL_SLACK_MS = 1_000L

    /** How recent the last dialing scan must be at the end for the call to count as still dialing. */
    const val FRESH_MS = 3_000L

    /** Slack allowed when matching a timer reading to a chain's window. */
    const val LAG_MS = 700L

    /** Dialing scans needed before a call may end as unanswered. */
    const val MIN_DIALING_SCANS = 2

    /** How long a stored proof stays valid (30 days). */
    const val PROOF_TTL_MS = 30L * 24 * 60 * 60 * 1000

    /** How long after dialing the watch still takes dialing scans. */
    const val WATCH_MAX_MS = 3L * 60_000

    /** Calls that lasted longer than this never end as unanswered. */
    const val UNANSWERED_MAX_MS = 90_000L

    /** Parses a dialer timer string ("M:SS", "MM:SS", "H:MM:SS") into seconds, or null. */
    fun timerSeconds(text: CharSequence?): Int? {
        val t = text ?: return null
        if (t.length > 24) return null // too long to be a timer
        // Whitespace and Unicode bidi control marks, which right-to-left locales may insert around
        // digits, are dropped before splitting.
        val parts = t.filterNot { it.isWhitespace() || it.code in 0x200e..0x200f || it.code in 0x202a..0x202e || it.code in 0x2066..0x2069 || it.code == 0x061c }.split(':')
        if (parts.size !in 2..3) return null
        // The leading field has one or two digits; every later field must have exactly two, e.g.
        // "1:05:09" gives 3909 and "12:34" gives 754.
        if (parts[0].length !in 1..2 || parts.drop(1).any { it.length != 2 }) return null
        val n = parts.map {
            var v = 0
            for (c in it) {
                // Character.digit also accepts non-ASCII decimal digits, such as Arabic-Indic
                // ones.
                val d = Character.digit(c, 10)
                if (d < 0) return null
                v = v * 10 + d
            }
            v
        }
        // Only minutes and seconds after the first field are capped below 60.
        if (n.drop(1).any { it >= 60 }) return null
        return if (n.size == 2) n[0] * 60 + n[1] else n[0] * 3600 + n[1] * 60 + n[2]
    }

    /** Result of one timer reading. [firstTimer] is true for the first reading this watch has seen. */
    data class Step(val answeredAt: Long, val firstTimer: Boolean)

    /** [why] is "id" or "pattern" for answered calls, otherwise the reason for the state. */
    data class End(val state: String, val answeredAt: Long, val why: String)

    /** Per-call watch state across readings of one call screen. */
    class Watch(val dialedAt: Long) {
        /**
         * Zero means not answered; onTimer never stores 0 here.
         */
        var answeredAt = 0L
            private set
        var answeredByKnownId = false
            private set
        var timerSeen = false
            private set
        var interrupted = false
            private set
        var pkg = ""
            private set
        var dialingScans = 0
            private set
        var lastDialingAt = 0L
            private set

        /** True while the watch still takes timer readings: not yet answered and not interrupted. */
        fun wantsReadings(): Boolean = answeredAt == 0L && !interrupted

        /** True while the watch still takes dialing scans: it wants readings and the dial is at most
         * [WATCH_MAX_MS] old. */
        fun wantsScans(now: Long): Boolean =
            wantsReadings() && now - dialedAt in 0..WATCH_MAX_MS

        /**
         * lo..hi bounds when the timer started, values counts distinct increasing readings, and
         * last is the highest reading so far.
         */
        private class Chain(var lo: Long, var hi: Long, var values: Int, var last: Int)
        // Timer chains per key; each narrows the window in which the timer started.
        private val chains = HashMap<String, Chain>()

        /** Feed a timer reading; returns the answered-at time once a chain is established, or 0. */
        fun onTimer(key: String, seconds: Int, at: Long, pkg: String, knownId: Boolean): Step {
            val firstTimer = !timerSeen
            timerSeen = true
            /**
             * firstTimer is reported even when the reading itself is ignored.
             */
            if (!wantsReadings() || seconds < 0) return Step(0, firstTimer)
            // Second s was on screen during [at-(s+1)s, at-s]: intersect that with the chain's window,
            // allowing LAG_MS of slack. A reading that doesn't continue the chain starts a fresh one.
            val lo = at - (seconds + 1) * 1_000L
            val hi = at - seconds * 1_000L
            val chain = chains[key]
            /**
             * A lower value means the timer restarted, and a window disjoint beyond LAG_MS cannot
             * be the same count; both start over.
             */
            if (chain == null || seconds < chain.last ||
                maxOf(chain.lo, lo) > minOf(chain.hi, hi) + LAG_MS) {
                chains[key] = Chain(lo, hi, 1, seconds)
                return Step(0, firstTimer)
            }
            chain.lo = maxOf(chain.lo, lo)
            /**
             * The slack can leave lo above hi, so hi is clamped to stay at least lo.
             */
            chain.hi = maxOf(chain.lo, minOf(chain.hi, hi))
            /**
             * A repeated value narrows the window but does not count, so at least two distinct
             * readings are needed.
             */
            if (seconds > chain.last) { chain.values++; chain.last = seconds }
            if (chain.values < 2) return Step(0, firstTimer)
            /**
             * A timer that started more than DIAL_SLACK_MS before the dial belongs to an earlier
             * call.
             */
            if (chain.hi < dialedAt - DIAL_SLACK_MS) { chains.remove(key); return Step(0, firstTimer) } // stale leftover
            /**
             * The earliest possible start is used.
             */
            answeredAt = chain.lo.coerceAtLeast(1) // stays above 0, which means not answered
            answeredByKnownId = knownId
            this.pkg = pkg
            return Step(answeredAt, firstTimer)
        }

        /** Feed a dialing-screen scan; returns true for the first accepted one. */
        fun onDialingScan(pkg: String, at: Long): Boolean {
            // Scans outside WATCH_MAX_MS after the dial, or after an answer or interrupt, are
            // ignored.
            if (!wantsScans(at)) return false
            this.pkg = pkg
            val first = dialingScans == 0
            dialingScans++
            lastDialingAt = at
            return first
        }

        /** Marks the watch as interrupted; it takes no more readings. */
        fun interrupt() { interrupted = true }

        /** Verdict when the watch ends. "unanswered" needs enough recent dialing scans and [proven]. */
        fun end(endAt: Long, proven: Boolean): End = when {
            // Order matters: an answer wins, and UNANSWERED needs every earlier check to pass.
            answeredAt > 0 -> End(ANSWERED, answeredAt, if (answeredByKnownId) "id" else "pattern")
            interrupted -> End(UNKNOWN, 0, "waiting")
            timerSeen -> End(UNKNOWN, 0, "timer")
            endAt - dialedAt > UNANSWERED_MAX_MS -> End(UNKNOWN, 0, "long")
            dialingScans < MIN_DIALING_SCANS -> End(UNKNOWN, 0, "few-scans")
            // lastDialingAt stays 0 when no scan was ever accepted.
            lastDialingAt <= 0 || endAt - lastDialingAt > FRESH_MS -> End(UNKNOWN, 0, "stale")
            !proven -> End(UNKNOWN, 0, "unproven")
            else -> End(UNANSWERED, 0, "dialing")
        }
    }

    /** Scope key for a persisted proof. Empty means there is no scope and must never match. */
    fun proofKey(pkg: String, versionCode: Long, locale: String): String =
        if (pkg.isEmpty() || versionCode <= 0) "" else "$pkg|$versionCode|$locale"

    /**
     * A persisted proof is valid only when it was recorded under the same non-empty key and is at
     * most [PROOF_TTL_MS] old.
     */
    fun proofValid(storedKey: String?, currentKey: String, storedAt: Long, now: Long): Boolean =
        currentKey.isNotEmpty() && storedKey == currentKey && storedAt > 0 && now - storedAt in 0..PROOF_TTL_MS
}
