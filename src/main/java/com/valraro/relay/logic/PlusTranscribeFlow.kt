package com.valraro.relay.logic

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Pure state machine for Tencia Plus paid transcription.
 *
 * It owns every durable decision (retry, backoff, polling and timeouts) and performs no I/O, so
 * any Android lifecycle holder can persist and replay it.
 */
object PlusTranscribeFlow {

    const val SLOW_POLL_MS = 5L * 60_000L
    const val TIMEOUT_MS = 30L * 60_000L
    const val BACKOFF_BASE_MS = 2L * 1000L
    const val BACKOFF_MAX_MS = 60L * 1000L
    const val AUDIO_BUSY_RETRY_MS = 10L * 1000L
    /**
     * Attempts are counted from 0, and a phase fails when the next attempt number would reach this
     * value.
     */
    const val MAX_ATTEMPTS = 5
    const val SLOW_AFTER_POLLS = 60
    const val DEFAULT_POLL_AFTER_S = 20
    const val POLLS_PER_DOUBLING = 6
    const val POLL_MIN_MS = 2L * 1000L
    const val POLL_STEP_MS = 5L * 1000L
    const val POLL_CEILING_MS = 30L * 1000L
    /**
     * This is 82800000 ms, the window for polling a committed job. It is much longer than the
     * 30-minute TIMEOUT_MS that covers request through commit.
     */
    const val RESULT_WAIT_MS = 23L * 60L * 60L * 1000L
    const val FIRST_POLL_MAX_MS = 60L * 1000L
    const val RETRY_AFTER_MAX_MS = 15L * 60L * 1000L

    data class Ticket(
        val jobId: String,
        val fetchSecret: String,
        val uploadUrl: String,
        val uploadHeaders: Map<String, String>,
        val uploadExpiresAtMs: Long,
    )

    enum class Reason {
        QUOTA, AUDIO, REJECTED, UPLOAD_CLOSED, NOT_FOUND, GONE, SERVER, BUSY, TIMEOUT, BAD_RESULT
    }

    sealed class State {
        object Idle : State()
        /** Waits until [untilMs] before polling the ticket's result again. */
        data class Deferred(val ticket: Ticket, val untilMs: Long) : State()
        /** Carries attempt + schedule so an offline interruption resumes exactly where it left. */
        data class Offline(val resume: Active, val sinceMs: Long) : State()
        sealed class Active : State() {
            abstract val attempt: Int
            abstract val notBeforeMs: Long
            abstract val deadlineMs: Long
        }
        data class Requesting(
            override val attempt: Int, override val notBeforeMs: Long, override val deadlineMs: Long,
        ) : Active()
        data class Uploading(
            val ticket: Ticket, override val attempt: Int, override val notBeforeMs: Long,
            override val deadlineMs: Long,
        ) : Active()
        data class Committing(
            val ticket: Ticket, override val attempt: Int, override val notBeforeMs: Long,
            override val deadlineMs: Long,
        ) : Active()
        data class Waiting(
            val ticket: Ticket, val polls: Int, override val attempt: Int,
            override val notBeforeMs: Long, override val deadlineMs: Long,
        ) : Active()
        data class Done(val ticket: Ticket) : State()
        data class Failed(
            val reason: Reason, val refunded: Boolean, val quota: AiTranscribeQuota.Usage? = null,
        ) : State()
    }

    sealed class Event {
        object Start : Event()
        /** Local audio recording/normalization could not produce usable audio. */
        object AudioUnavailable : Event()
        /** The audio is temporarily busy; the operation is retried after [AUDIO_BUSY_RETRY_MS]. */
        object AudioBusy : Event()
        object Online : Event()
        object Offline : Event()
        /** A transport error. */
        object NetworkError : Event()
        data class Reserved(
            val ticket: Ticket, val summaryIncluded: Boolean, val quota: AiTranscribeQuota.Usage?,
        ) : Event()
        data class Http(
            val status: Int,
            val code: String? = null,
            val retryAfterS: Long? = null,
            val quota: AiTranscribeQuota.Usage? = null,
            val refunded: Boolean = false,
        ) : Event()
        object Uploaded : Event()
        /** A null pollAfterS means "absent": commit sizes the first delay, poll the next. */
        data class Accepted(val pollAfterS: Int? = null, val deferredUntilMs: Long? = null) : Event()
        data class Pending(val pollAfterS: Int? = null, val deferredUntilMs: Long? = null) : Event()
        object Fetched : Event()
        data class ServerFailed(val refunded: Boolean) : Event()
        /** A 200 whose body is unusable. */
        object BadResult : Event()
    }

    sealed class Action {
        object Start : Action()
        object Request : Action()
        object Upload : Action()
        object Commit : Action()
        object Fetch : Action()
        data class Wait(val untilMs: Long) : Action()
        object WaitForNetwork : Action()
        object Stop : Action()
    }

    fun start(nowMs: Long): State = next(State.Idle, Event.Start, nowMs)

    fun terminal(state: State): Boolean = state is State.Done || state is State.Failed

    fun running(state: State): Boolean = !terminal(state) && state !is State.Idle

    /** Applies time-driven transitions: elapsed deferrals, expired uploads and deadlines. */
    fun advance(state: State, nowMs: Long): State = when {
        // The deferral ends with fresh counters and a full RESULT_WAIT_MS window for the result.
        state is State.Deferred && nowMs >= state.untilMs ->
            State.Waiting(state.ticket, polls = 0, attempt = 0, notBeforeMs = nowMs, deadlineMs = nowMs + RESULT_WAIT_MS)
        // An expiry of 0 or less never matches this range, so it means no expiry. Checking it
        // before the deadline reports UPLOAD_CLOSED rather than TIMEOUT when both have passed.
        state is State.Uploading &&
            state.ticket.uploadExpiresAtMs in 1..nowMs ->
            State.Failed(Reason.UPLOAD_CLOSED, refunded = true)
        state is State.Uploading && nowMs >= state.deadlineMs -> timeout(state)
        // This catches every active phase whose deadline has passed; Committing turns into polling
        // instead of failing.
        state is State.Active && nowMs >= state.deadlineMs -> timeout(state)
        else -> state
    }

    /** Returns the operation the caller must perform (honouring the durable schedule). */
    fun action(state: State, nowMs: Long): Action = when (state) {
        // An active phase whose notBeforeMs has not arrived only waits, so a durable backoff
        // survives replay.
        State.Idle -> Action.Start
        is State.Active -> if (nowMs < state.notBeforeMs) Action.Wait(state.notBeforeMs) else when (state) {
            is State.Requesting -> Action.Request
            is State.Uploading -> Action.Upload
            is State.Committing -> Action.Commit
            is State.Waiting -> Action.Fetch
        }
        is State.Failed -> Action.Stop
        is State.Done -> Action.Stop
        is State.Deferred -> Action.Wait(state.untilMs)
        is State.Offline -> Action.WaitForNetwork
    }

    /**
     * Done, Failed and Deferred ignore every event. Deferred leaves only through advance, once its
     * time has passed.
     */
    fun next(state: State, event: Event, nowMs: Long): State = when (state) {
        State.Idle -> when (event) {
            is Event.Start -> State.Requesting(
                attempt = 0, notBeforeMs = nowMs, deadlineMs = nowMs + TIMEOUT_MS,
            )
            else -> state
        }
        is State.Done -> state
        is State.Failed -> state
        is State.Deferred -> state
        is State.Offline -> when (event) {
            is Event.Online -> resume(state, nowMs)
            else -> state
        }
        is State.Active -> {
            // Transport-wide events are interpreted identically in every active phase. The offline
            // wrapper resumes the exact phase, with the deadline shifted by the offline time.
            if (event is Event.Offline) State.Offline(state, nowMs)
            else if (event is Event.NetworkError) retry(state, nowMs, null)
            else if (event is Event.AudioUnavailable) {
                // This fails from any active phase, including Waiting, and always marks the work
                // refunded.
                State.Failed(Reason.AUDIO, refunded = true)
            } // Busy audio keeps the attempt count and deadline; only the next attempt is delayed.
            else if (event is Event.AudioBusy) reschedule(
                state, attempt = state.attempt, nextAt = nowMs + AUDIO_BUSY_RETRY_MS,
                deadlineMs = state.deadlineMs,
            )
            else when (state) {
                is State.Requesting -> onRequest(state, event, nowMs)
                is State.Uploading -> onUpload(state, event, nowMs)
                is State.Committing -> onCommit(state, event, nowMs)
                is State.Waiting -> onWait(state, event, nowMs)
            }
        }
    }

    /**
     * Every phase change carries the deadline forward, so Requesting, Uploading and Committing
     * share one TIMEOUT_MS window. Each phase change resets attempt to 0, except that a finished
     * upload keeps its attempt, so the 409 re-uploads count towards the commit's BUSY cap.
     */
    private fun onRequest(s: State.Requesting, e: Event, now: Long): State = when (e) {
        is Event.Reserved -> State.Uploading(e.ticket, 0, now, s.deadlineMs)
        is Event.Http -> when {
            // Only this quota failure carries the server's quota snapshot.
            e.status == 402 -> State.Failed(Reason.QUOTA, refunded = true, quota = e.quota)
            retryable(e.status) -> retry(s, now, e.retryAfterS)
            else -> State.Failed(Reason.REJECTED, refunded = true)
        }
        else -> retry(s, now, null)
    }

    private fun onUpload(s: State.Uploading, e: Event, now: Long): State = when (e) {
        Event.Uploaded -> State.Committing(s.ticket, s.attempt, now, s.deadlineMs)
        is Event.Http -> when {
            retryable(e.status) -> retry(s, now, e.retryAfterS)
            else -> State.Failed(Reason.REJECTED, refunded = true)
        }
        else -> retry(s, now, null)
    }

    private fun onCommit(s: State.Committing, e: Event, now: Long): State = when (e) {
        is Event.Accepted -> e.deferredUntilMs?.takeIf { it > now }?.let {
            // A deferral time at or before now is ignored, and polling starts instead.
            State.Deferred(s.ticket, it)
        } ?: State.Waiting(
            s.ticket, polls = 0, attempt = 0, notBeforeMs = now + firstPollMs(e.pollAfterS),
            deadlineMs = now + RESULT_WAIT_MS,
        )
        is Event.ServerFailed -> State.Failed(Reason.SERVER, e.refunded)
        is Event.Http -> when {
            // A 409 sends the flow back to upload with backoff, up to MAX_ATTEMPTS.
            e.status == 409 && s.attempt + 1 >= MAX_ATTEMPTS ->
                State.Failed(Reason.BUSY, refunded = true)
            // The retried upload keeps the original deadline, so repeated 409s cannot extend the
            // overall timeout.
            e.status == 409 -> State.Uploading(
                s.ticket, attempt = s.attempt + 1,
                notBeforeMs = now + backoffMs(s.attempt + 1), deadlineMs = s.deadlineMs,
            )
            // A 410 during commit is still refunded, because no result exists yet.
            e.status == 410 -> State.Failed(Reason.UPLOAD_CLOSED, refunded = true)
            e.status == 404 -> State.Failed(Reason.NOT_FOUND, refunded = true)
            retryable(e.status) -> retry(s, now, e.retryAfterS)
            else -> State.Failed(Reason.REJECTED, refunded = true)
        }
        else -> retry(s, now, null)
    }

    private fun onWait(s: State.Waiting, e: Event, now: Long): State = when (e) {
        is Event.Pending -> e.deferredUntilMs?.takeIf { it > now }?.let {
            // As on commit, a deferral that has already passed just schedules the next poll.
            State.Deferred(s.ticket, it)
        } ?: State.Waiting(
            s.ticket, polls = s.polls + 1, attempt = 0,
            notBeforeMs = now + pollDelayMs(s.polls + 1, e.pollAfterS), deadlineMs = s.deadlineMs,
        )
        is Event.Fetched -> State.Done(s.ticket)
        is Event.ServerFailed -> State.Failed(Reason.SERVER, e.refunded)
        is Event.BadResult -> State.Failed(Reason.BAD_RESULT, refunded = false)
        is Event.Http -> when {
            // Once waiting, failures are reported without a refund, unlike the same statuses
            // during commit.
            e.status == 410 -> State.Failed(Reason.GONE, refunded = false)
            e.status == 404 -> State.Failed(Reason.NOT_FOUND, refunded = false)
            retryable(e.status) -> retry(s, now, e.retryAfterS)
            else -> State.Failed(Reason.REJECTED, refunded = false)
        }
        else -> retry(s, now, null)
    }

    /** Schedules the next attempt, promoting to slow-poll for Waiting after sustained failure. */
    private fun retry(s: State.Active, now: Long, retryAfterS: Long?): State {
        val attempt = s.attempt + 1
        // An exhausted commit moves on to polling for the result instead of failing.
        if (s is State.Committing && attempt >= MAX_ATTEMPTS) {
            // The attempt count is 5 here, so the first poll comes 2000 shl 4 = 32000 ms later.
            // toWaiting resets the poll and attempt counts and starts a fresh RESULT_WAIT_MS
            // window.
            return toWaiting(s, notBeforeMs = now + backoffMs(attempt), now = now)
        }
        // Waiting has no attempt budget; every other phase fails once it is used up.
        val withinBudget = s is State.Waiting || attempt < MAX_ATTEMPTS
        // With MAX_ATTEMPTS at 5, a non-Waiting phase gets four retries after its first try, and
        // the fifth failure ends here.
        if (!withinBudget) return State.Failed(Reason.BUSY, refunded = true)
        val delay = when {
            // A hint of zero or less falls back to backoff. For example, 120 s becomes 120000 ms,
            // and anything above 900 s is capped at 15 minutes.
            retryAfterS != null && retryAfterS > 0 ->
                (retryAfterS * 1000L).coerceAtMost(RETRY_AFTER_MAX_MS)
            else -> backoffMs(attempt)
        }
        // Waiting never runs out of budget. After 5 straight failures or 60 polls, each retry
        // waits at least SLOW_POLL_MS (300000 ms).
        val slow = s is State.Waiting && (attempt >= MAX_ATTEMPTS || s.polls >= SLOW_AFTER_POLLS)
        return reschedule(
            s, attempt, now + if (slow) maxOf(delay, SLOW_POLL_MS) else delay, s.deadlineMs,
        )
    }

    /** Capped exponential backoff; the shift is bounded so it never overflows. */
    fun backoffMs(attempt: Int): Long {
        // Attempts 1..5 give 2000, 4000, 8000, 16000 and 32000 ms, and attempt 6 caps at 60000.
        // Attempt 0 or a negative attempt gives 2000. With a shift of 20, 2000 shl 20 still fits
        // in a Long.
        val shift = (attempt - 1).coerceIn(0, 20)
        return (BACKOFF_BASE_MS shl shift).coerceAtMost(BACKOFF_MAX_MS)
    }

    /** First result delay: the server hint, or [DEFAULT_POLL_AFTER_S] when absent, clamped to
     * [POLL_MIN_MS]..[FIRST_POLL_MAX_MS]. */
    fun firstPollMs(pollAfterS: Int?): Long =
        ((pollAfterS ?: DEFAULT_POLL_AFTER_S) * 1000L)
            .coerceIn(POLL_MIN_MS, FIRST_POLL_MAX_MS)

    /** Result poll delay: the server hint (or [POLL_STEP_MS]) clamped, doubled every
     * [POLLS_PER_DOUBLING] polls up to [POLL_CEILING_MS], and [SLOW_POLL_MS] after
     * [SLOW_AFTER_POLLS] polls. */
    fun pollDelayMs(polls: Int, pollAfterS: Int?): Long {
        // Multiplying by 1000L widens the hint to Long, so a large hint cannot overflow before
        // clamping.
        val base = if (pollAfterS != null) pollAfterS * 1000L else POLL_STEP_MS
        val floor = base.coerceIn(POLL_MIN_MS, POLL_CEILING_MS)
        if (polls >= SLOW_AFTER_POLLS) return SLOW_POLL_MS
        // With no hint, polls 1..6 wait 5000 ms, polls 7..12 wait 10000 ms and polls 13..18 wait
        // 20000 ms. From poll 19 the wait caps at 30000 ms. The step cap of 8 keeps the shift
        // small whatever polls is.
        val steps = ((polls - 1).coerceAtLeast(0) / POLLS_PER_DOUBLING).coerceAtMost(8)
        return (floor shl steps).coerceAtMost(POLL_CEILING_MS)
    }

    private fun timeout(s: State.Active): State = when (s) {
        // A commit may have been accepted even though its response was lost, so keep the ticket
        // and poll for the result instead of failing.
        is State.Committing -> toWaiting(
            s, notBeforeMs = s.deadlineMs, now = s.deadlineMs,
        )
        is State.Waiting -> State.Failed(Reason.TIMEOUT, refunded = false)
        is State.Requesting -> State.Failed(Reason.TIMEOUT, refunded = true)
        is State.Uploading -> State.Failed(Reason.TIMEOUT, refunded = true)
    }

    private fun toWaiting(s: State.Committing, notBeforeMs: Long, now: Long): State.Waiting =
        State.Waiting(s.ticket, 0, 0, notBeforeMs, now + RESULT_WAIT_MS)

    /** Restores the persisted active phase and shifts its deadline forward by the observed
     * offline duration, so timeout waits exclude network gaps. */
    private fun resume(s: State.Offline, now: Long): State {
        // Clamping at zero keeps a clock that moved backwards from pulling the deadline earlier.
        // Being offline 5 minutes adds 300000 ms. The attempt count is kept, and the next try is
        // due at once.
        val offlineMs = (now - s.sinceMs).coerceAtLeast(0L)
        return reschedule(
            s.resume, s.resume.attempt, now, s.resume.deadlineMs + offlineMs,
        )
    }

    private fun reschedule(
        s: State.Active, attempt: Int, nextAt: Long, deadlineMs: Long,
    ): State.Active = when (s) {
        is State.Requesting -> s.copy(attempt = attempt, notBeforeMs = nextAt, deadlineMs = deadlineMs)
        is State.Uploading -> s.copy(attempt = attempt, notBeforeMs = nextAt, deadlineMs = deadlineMs)
        is State.Committing -> s.copy(attempt = attempt, notBeforeMs = nextAt, deadlineMs = deadlineMs)
        is State.Waiting -> s.copy(attempt = attempt, notBeforeMs = nextAt, deadlineMs = deadlineMs)
    }

    /** Transient statuses worth attempting again. */
    fun retryable(status: Int): Boolean = status == 408 || status == 425 || status == 429 || status in 500..599

    /**
     * All 64 characters here fall inside the ID class, so randomId output always passes validId.
     */
    private const val ID_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
    private val ID = Regex("^[A-Za-z0-9_-]{16,64}$")

    fun validId(value: String?): Boolean = value != null && ID.matches(value)

    fun randomId(length: Int = 32, nextInt: (Int) -> Int): String {
        // These length limits match the {16,64} range in ID.
        require(length in 16..64)
        // nextInt must return a value in 0 until its bound, or the index throws.
        return String(CharArray(length) { ID_ALPHABET[nextInt(ID_ALPHABET.length)] })
    }

    /** The six signed values in wire order, joined by newlines; 'wants_summary' is '1' or '0'. */
    fun requestCanonical(
        installId: String,
        durationSeconds: Int,
        wantsSummary: Boolean,
        audioFormat: String,
        clientNonce: String,
    ): String = listOf(
        "tencia-plus/v1/transcribe",
        installId,
        durationSeconds.toString(),
        if (wantsSummary) "1" else "0",
        audioFormat,
        clientNonce,
    ).joinToString("\n")

    /**
     * The result is 64 lowercase hex characters. Masking with 0xff keeps negative bytes from
     * formatting as long sign-extended values.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun requestHash(
        installId: String,
        durationSeconds: Int,
        wantsSummary: Boolean,
        audioFormat: String,
        clientNonce: String,
    ): String = MessageDigest.getInstance("SHA-256")
        .digest(requestCanonical(
            installId, durationSeconds, wantsSummary, audioFormat, clientNonce
        ).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
