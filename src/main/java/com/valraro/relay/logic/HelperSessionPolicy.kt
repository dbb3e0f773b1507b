package com.valraro.relay.logic

/**
 * Pure session / stopping / self-stop rules for the recording helper.
 *
 * Decides WHEN a recording helper session starts, keeps running, and
 * self-stops; the stateful wiring around these functions lives elsewhere.
 */
object HelperSessionPolicy {
    const val MODE_POLL_MS = 5_000L
    const val PHONE_IDLE_STOP_MS = 2_000L
    const val APP_ALIVE_MS = 25_000L
    const val MAX_RUN_MS = 4 * 60 * 60 * 1_000L
    const val HARD_MAX_RUN_MS = 8 * 60 * 60 * 1_000L
    const val MAX_RUN_RECHECK_MS = 10 * 60 * 1_000L
    const val END_GRACE_MS = 20_000L
    const val SILENCE_GRACE_MS = 1_500L
    const val SILENCED_WARN_MS = 1_500L
    const val ZERO_WARN_MS = 10_000L
    const val REFUSED_KEEP_MS = 2_000L
    const val REFUSED_KEEP_FALLBACK_BYTES = 64 * 1024L
    const val MODE_REASON = "mode"
    const val RECHECK = ":recheck"
    const val PROBE_PREFIX = "probe-"
    const val MIN_PART_BYTES = 512 * 1024L
    const val MIN_SEAMLESS_BYTES = 256 * 1024L
    const val SPACE_MARGIN_BYTES = 2 * 1024 * 1024L

    /** Probe pings carry a synthetic `probe-` session name. */
    fun isProbe(session: String): Boolean = session.startsWith(PROBE_PREFIX)

    /** True when a call-mode start (`seconds <= 0`) names a real session
     *  other than the one last started. */
    fun rereadsName(
        lastStart: String,
        requested: String,
        seconds: Int,
    ): Boolean = seconds <= 0 &&
        requested.isNotEmpty() &&
        !isProbe(requested) &&
        requested != lastStart

    /** The session id a ping reports: an empty id gets a fresh synthetic
     *  probe id; everything else echoes the requested id. */
    fun requestedSession(
        id: String,
        wallNow: Long,
    ): String = id.ifEmpty { "$PROBE_PREFIX$wallNow" }

    /** The session a ping should REPORT as recording: an active real session
     *  is reported; a probe name never leaks, and a non-recording engine
     *  reports nothing. */
    fun reportedSession(
        recording: Boolean,
        session: String,
    ): String = if (recording && !isProbe(session)) session else ""

    /**
     * Start decision while the engine is already recording.
     *
     * A probe request never pre-empts a running session. A different real
     * start pre-empts the running one when that one is only a probe or its
     * own call has already ended (`callEndedSinceStart`). Otherwise the start
     * is reported as the same session or as busy with the current one.
     */
    fun onAlreadyRecording(
        current: String,
        requested: String,
        callEndedSinceStart: Boolean,
    ): AlreadyRecording {
        val same = requested == current
        // Pre-emption needs a different, non-empty, non-probe request, and the running session
        // must be a probe or one whose own call has already ended.
        if (!same && requested.isNotEmpty() && !isProbe(requested) && (isProbe(current) || callEndedSinceStart)) {
            return AlreadyRecording(same = false, busy = "", preempt = true)
        }
        // A probe or empty request reports busy with the current session unless its call has
        // ended. Then busy is "" and same is false, so nothing is opened.
        return AlreadyRecording(same, if (!same && !callEndedSinceStart) current else "")
    }

    data class AlreadyRecording(val same: Boolean, val busy: String, val preempt: Boolean = false) {
        /**
         * A start counts as opened only when it names the running session again.
         */
        val opened: Boolean get() = same
    }

    /**
     * Phone-idle self-stop arms only for a phone session whose end reason is
     * exactly `phone`.
     */
    fun armsPhoneIdleStop(
        kind: String,
        endReason: String,
    ): Boolean = kind == "phone" && endReason == "phone"

    /**
     * Arming is not checked here; callers gate this with armsPhoneIdleStop.
     */
    fun phoneIdleStops(
        recording: Boolean,
        kind: String,
        inCall: Boolean,
    ): Boolean = recording && kind == "phone" && !inCall

    /**
     * Silence / zero-signal warnings apply only to a real (non-probe) session
     * with a known kind.
     */
    fun warnsSilenced(
        session: String,
        kind: String,
    ): Boolean = session.isNotEmpty() && !isProbe(session) && kind.isNotEmpty()

    /**
     * Estimated byte size of one segment at the given bitrate, with 5% added
     * for overhead. Non-positive inputs are "unknown" and give 0.
     */
    fun segmentBytes(
        segmentMs: Long,
        bitrate: Int,
    ): Long =
        if (segmentMs <= 0L || bitrate <= 0) {
            // Zero means unknown, so seamless is false for non-positive inputs.
            0L
        } else {
            (bitrate / 8L) * segmentMs / 1000L * 105 / 100
        }

    /**
     * Seamless rotation needs a segment of at least [MIN_SEAMLESS_BYTES].
     * Unknown inputs (0) are "not seamless".
     */
    fun seamless(
        segmentMs: Long,
        bitrate: Int,
    ): Boolean = segmentBytes(segmentMs, bitrate) >= MIN_SEAMLESS_BYTES

    /**
     * Disk-aware room for ONE part: [SPACE_MARGIN_BYTES] must stay free.
     * Returns `-1` when less than [MIN_PART_BYTES] remains after the margin,
     * `0` when the nominal cap is non-positive ("cap off"), else the nominal
     * cap clamped to the remaining space.
     */
    fun partBytes(
        usable: Long,
        nominal: Long,
    ): Long {
        val room = usable - SPACE_MARGIN_BYTES
        // This check runs before the cap-off check, so a nearly full disk gives -1 even when
        // nominal is 0. For example, 10 MiB usable minus 2 MiB margin leaves 8 MiB, so a 4 MiB
        // nominal stays 4 MiB.
        if (room < MIN_PART_BYTES) return -1L
        return if (nominal <= 0L) 0L else minOf(nominal, room)
    }

    /**
     * Whether a part opened with [openLimit] reserves the next part before its cap: only a part
     * capped at the full nominal [segmentBytes]. A smaller cap was sized by free space, so the
     * caller checks the space again and reopens instead.
     */
    fun reservesNext(
        openLimit: Long,
        segmentBytes: Long,
    ): Boolean = segmentBytes > 0L && openLimit >= segmentBytes

    /**
     * Whether a device-refused partial part contains enough audio to keep.
     * The threshold is [REFUSED_KEEP_MS] worth of audio at the bitrate, or
     * [REFUSED_KEEP_FALLBACK_BYTES] when the bitrate is unknown.
     */
    fun keepsRefusedPart(
        bytes: Long,
        partMs: Long,
        bitrate: Int,
    ): Boolean = partMs >= REFUSED_KEEP_MS &&
        bytes > if (bitrate <= 0) {
            REFUSED_KEEP_FALLBACK_BYTES
        } else {
            (bitrate / 8L) * REFUSED_KEEP_MS / 1000L
        }

    /**
     * A stop ping applies when either name is empty, when it names the
     * current session, or when the current session's call has already ended.
     */
    fun stopApplies(
        requested: String,
        current: String,
        callEndedSinceStart: Boolean = false,
    ): Boolean =
        requested.isEmpty() || current.isEmpty() || requested == current || callEndedSinceStart

    /**
     * Notice policy for the phone-call waiting state: shown for a non-probe
     * session that is not in a call, unless `atRing` is explicitly false.
     */
    fun noticeWaiting(
        probe: Boolean,
        atRing: Boolean?,
        inCall: Boolean,
    ): Boolean {
        if (probe) return false
        // A null atRing counts as "show"; only an explicit false hides the notice.
        return !inCall && atRing != false
    }

    /**
     * Which self-stop strategy a start arms. A non-positive setting ends with
     * the call (bounded by [MAX_RUN_MS]); any positive setting is a hard
     * auto-stop duration instead.
     */
    sealed interface Start {
        data class AutoStop(
            val afterMs: Long,
        ) : Start

        data class Call(
            val maxRunMs: Long,
        ) : Start
    }

    fun onStart(seconds: Int): Start =
        if (seconds > 0) {
            // Multiplying by 1000L widens to Long before the product, so large second counts
            // cannot overflow Int. 90 seconds gives 90000 ms.
            Start.AutoStop(seconds * 1000L)
        } else {
            Start.Call(MAX_RUN_MS)
        }

    /**
     * Maximum-run watchdog tick: while the app is alive and the run is below
     * [HARD_MAX_RUN_MS], the run is extended; otherwise it finishes.
     */
    sealed interface MaxRun {
        /** Not recording: nothing to re-check. */
        data object Idle : MaxRun

        /** App looks alive and under the hard cap: extend by [afterMs]. */
        data class Extend(
            val ranMs: Long,
            val afterMs: Long,
        ) : MaxRun

        /** App gone or hard cap reached: finish the recording. */
        data class Finish(
            val ranMs: Long,
        ) : MaxRun
    }

    fun maxRunDecision(
        recording: Boolean,
        startedAt: Long,
        now: Long,
        lastPingAt: Long,
    ): MaxRun =
        when {
            !recording -> MaxRun.Idle

            // Both liveness and the hard cap must hold. For example, a run 8 h in is finished even
            // with pings, and a run with no ping for 25 s is finished even at 5 h.
            appAlive(lastPingAt, now) && now - startedAt < HARD_MAX_RUN_MS ->
                MaxRun.Extend(ranMs = now - startedAt, afterMs = MAX_RUN_RECHECK_MS)

            else -> MaxRun.Finish(now - startedAt)
        }

    data class Arm(
        val callEndedSinceStart: Boolean,
        val schedule: Boolean,
    )

    /**
     * The arming rules of the self-stop watch. An end seen counts as the
     * call's end only when [endMarksCall] accepts it; scheduling happens only
     * for a recording real (non-probe) session.
     */
    fun armSelfStop(
        recording: Boolean,
        session: String,
        sawEnd: Boolean,
        callEndedSinceStart: Boolean,
        kind: String = "",
        endReason: String = "",
    ): Arm {
        /**
         * With the default empty kind, endMarksCall returns true, so any end that is seen counts.
         */
        val own = endMarksCall(kind, endReason)
        return Arm(
            callEndedSinceStart = callEndedSinceStart || sawEnd && own,
            schedule = recording && !isProbe(session),
        )
    }

    /**
     * Whether an end ping marks the end of the session's own call: a phone
     * session needs the `phone` reason, a messenger session a `messenger:`
     * reason; any other kind accepts every end.
     */
    fun endMarksCall(
        kind: String,
        endReason: String,
    ): Boolean =
        when (kind) {
            "phone" -> endReason == "phone"
            "messenger" -> endReason.startsWith("messenger:")
            else -> true
        }

    /** What a self-stop tick decided; the service maps it to recorder calls. */
    sealed interface SelfStop {
        /** Not recording: nothing to finish. */
        data object Idle : SelfStop

        /** App gone and no call running: finish the session. */
        data object Finish : SelfStop

        /** App alive: re-check later; [trace] only on the first re-check. */
        data class Recheck(
            val reason: String,
            val trace: Boolean,
        ) : SelfStop

        /** Call still running. */
        data object StillInCall : SelfStop
    }

    /**
     * Self-stop decision: keep waiting while in a call, re-check while the
     * app is alive, and finish once the app is gone.
     */
    fun selfStopDecision(
        recording: Boolean,
        inCall: Boolean,
        lastPingAt: Long,
        now: Long,
        reason: String,
    ): SelfStop =
        when {
            !recording -> SelfStop.Idle

            inCall -> SelfStop.StillInCall

            appAlive(lastPingAt, now) -> {
                // The suffix marks that a re-check already happened. "mode" becomes "mode:recheck"
                // with trace true, and later ticks keep "mode:recheck" with trace false.
                val trace = !reason.endsWith(RECHECK)
                SelfStop.Recheck(if (trace) "$reason$RECHECK" else reason, trace)
            }

            else -> SelfStop.Finish
        }

    /**
     * One MODE_POLL tick of the self-stop watch. [SELF_STOP] finishes now;
     * [WATCH] re-checks in MODE_POLL_MS.
     */
    enum class ModeWatch { IDLE, WATCH, SELF_STOP }

    fun modeWatchDecision(
        recording: Boolean,
        selfStopArmed: Boolean,
        inCall: Boolean,
        lastPingAt: Long,
        now: Long,
    ): ModeWatch =
        when {
            !recording -> ModeWatch.IDLE
            // When a self-stop is armed, this tick only watches and leaves finishing to the armed
            // watch. An unarmed session self-stops once the call is over and pings stopped.
            !selfStopArmed && !inCall && !appAlive(lastPingAt, now) -> ModeWatch.SELF_STOP
            else -> ModeWatch.WATCH
        }

    /**
     * Whether the host app pinged within the last [APP_ALIVE_MS].
     */
    fun appAlive(
        lastPingAt: Long,
        now: Long,
    ): Boolean = lastPingAt > 0 && now - lastPingAt < APP_ALIVE_MS

    /**
     * Silence notice: a single warn fires when either reason reaches its
     * threshold — system silencing for [SILENCED_WARN_MS] ("system") or a
     * sustained zero amplitude for [ZERO_WARN_MS] ("zero"). Nothing is
     * checked before [SILENCE_GRACE_MS] into the recording.
     */
    class SilenceWatch {
        /**
         * After one warn, every later tick returns null for the life of this instance.
         */
        var warned: Boolean = false
            private set
        private var silencedSince = -1L
        private var zeroSince = -1L

        fun tick(
            sinceStartMs: Long,
            amplitude: Int,
            silenced: Boolean,
            micMuted: Boolean = false,
        ): String? {
            if (warned) return null
            // Ticks inside the grace period leave both timers untouched, so they cannot start
            // before 1500 ms.
            if (sinceStartMs < SILENCE_GRACE_MS) return null
            // The earliest silenced tick is kept while silencing lasts, and one unsilenced tick
            // resets it. Silenced from 1500 ms, the warn fires at the tick at or after 3000 ms.
            silencedSince = if (silenced) silencedSince.takeIf { it >= 0 } ?: sinceStartMs else -1L
            // A muted microphone makes zero amplitude expected, so it does not
            // count toward the zero-signal warning.
            zeroSince = if (amplitude <= 0 && !micMuted) zeroSince.takeIf { it >= 0 } ?: sinceStartMs else -1L
            val reason =
                when {
                    // When both thresholds are reached on the same tick, "system" wins.
                    silencedSince >= 0 && sinceStartMs - silencedSince >= SILENCED_WARN_MS -> "system"
                    zeroSince >= 0 && sinceStartMs - zeroSince >= ZERO_WARN_MS -> "zero"
                    else -> return null
                }
            warned = true
            return reason
        }
    }
}
