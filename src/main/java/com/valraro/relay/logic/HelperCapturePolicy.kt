/*
 * Holds stateless rules for a capture session that a helper, the app itself, or both may record.
 * Each function takes facts the caller has already gathered, such as session ids, stage strings,
 * millisecond timestamps, byte counts and level readings. It returns a Boolean, a delay or an enum
 * verdict, so the caller keeps all state and performs every side effect. Several rules build on
 * others: quietForOtherCall uses otherCallLive and callAudioLive, and arrival uses emptyResult.
 * Many decisions retry until the caller passes finalAttempt = true and only then settle. In
 * several time checks, zero means "not known" and makes the check false.
 */
package com.valraro.relay.logic

import android.media.AudioManager

object HelperCapturePolicy {
    /**
     * "stopping" is in LIVE_STAGES but not RECORDING_STAGES, so another call that is stopping
     * still blocks as live, while our own stopping session no longer counts as still recording.
     */
    val LIVE_STAGES = setOf("starting", "recording", "stopping")

    val RECORDING_STAGES = setOf("starting", "recording")

    /**
     * deadlineDelay uses this both as the wait added after the end time and as the upper cap on
     * the delay.
     */
    const val SOUND_WAIT_MS = 30_000L

    /**
     * mayReask allows at most MAX_REASKS re-asks, each at least this far apart.
     */
    const val REASK_GAP_MS = 5_000L

    const val MAX_REASKS = 3

    const val ASK_MS = 8_000L

    const val ARM_ANSWER_MS = 5_000L

    const val APPEND_REST_ON = false

    /**
     * Silence is a percentage, so 100 means no sound at all; loudestOf also falls back to it when
     * no level is known.
     */
    const val ALL_SILENT = 100

    const val OWN_SPEECH_MAX_SILENCE = 50

    /**
     * Peaks must be strictly above this to count as audible in audible and ownSpeechAudible.
     */
    const val AUDIBLE_PEAK_DB = -50.0

    /**
     * With no level readings, loudestOf reports this peak, which is below EMPTY_PEAK_DB, so
     * silentCause then gives MIC_OFF.
     */
    const val NO_DB = -100.0

    const val EMPTY_PEAK_DB = -90.0

    const val PROBE_PREFIX = "probe-"

    fun isProbe(session: String): Boolean =
        session.startsWith(PROBE_PREFIX)

    /**
     * An empty id and any probe id are both excluded.
     */
    fun isCallSession(session: String): Boolean =
        session.isNotEmpty() && !isProbe(session)

    fun stillRecording(session: String, stateId: String, stage: String): Boolean =
        stateId == session && stage in RECORDING_STAGES

    /**
     * An empty stateId means no recorded state, so it never counts as another live call.
     */
    fun otherCallLive(session: String, stateId: String, stage: String): Boolean =
        stateId.isNotEmpty() && stateId != session && stage in LIVE_STAGES

    /**
     * A null mode is never live.
     */
    fun callAudioLive(mode: Int?): Boolean =
        mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL ||
                mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_CALL_SCREENING

    enum class QuietWhy { NONE, OTHER_RECORDING, CALL_AUDIO }

    fun quietForOtherCall(
        session: String,
        stateId: String,
        stage: String,
        mode: Int?,
        endedAgoMs: Long?,
        newCallSignal: Boolean,
    ): QuietWhy = when {
        // Another recording session takes precedence over call audio.
        otherCallLive(session, stateId, stage) -> QuietWhy.OTHER_RECORDING
        // Call audio counts only with a new-call signal, or once our call ended more than
        // OWN_MODE_LINGER_MS ago: ended 2000 ms ago with no signal gives NONE, 4000 ms gives
        // CALL_AUDIO, and a null endedAgoMs with no signal gives NONE.
        callAudioLive(mode) &&
                (newCallSignal || endedAgoMs != null && endedAgoMs > OWN_MODE_LINGER_MS) ->
            QuietWhy.CALL_AUDIO
        else -> QuietWhy.NONE
    }

    fun busyCandidate(opened: Boolean, busy: String, session: String, ownedSession: String): Boolean =
        !opened && busy.isNotEmpty() && busy != session && busy != ownedSession

    const val STARTUP_GRACE_MS = 20_000L

    /**
     * The retention spans here are 2 hours, 7 days, 3 days and 14 days.
     */
    const val UNENDED_MS = 2 * 60 * 60_000L

    const val LOCAL_KEEP_MS = 7 * 24 * 60 * 60_000L

    const val OWNED_KEEP_MS = 3 * 24 * 60 * 60_000L

    const val PENDING_SUFFIX = ".pending"

    const val PENDING_KEEP_MS = 14 * 24 * 60 * 60_000L

    /**
     * For example, "abc.pending" yields session "abc"; names without the suffix are dropped.
     */
    fun pendingSessions(names: List<String>): Set<String> =
        names.filter { it.endsWith(PENDING_SUFFIX) }
            .map { it.removeSuffix(PENDING_SUFFIX) }
            .toSet()

    fun pendingExpired(since: Long, now: Long): Boolean =
        now - since > PENDING_KEEP_MS

    /**
     * A null result means the file is exempt from age-based removal; the session is the text
     * before the first dot.
     */
    fun localKeepMs(name: String, keepName: String, pendingSessions: Set<String>): Long? {
        if (name == keepName || name.endsWith(PENDING_SUFFIX)) return null
        // For example, "abc.1" with "abc" pending is kept 14 days instead of 7.
        return if (name.substringBefore('.') in pendingSessions) PENDING_KEEP_MS else LOCAL_KEEP_MS
    }

    /**
     * Equal sizes favour the incoming copy.
     */
    fun keepIncoming(savedExists: Boolean, incomingBytes: Long, savedBytes: Long): Boolean =
        !savedExists || incomingBytes >= savedBytes

    fun keepOwn(handedOver: Boolean, ownAudible: Boolean): Boolean =
        !handedOver && ownAudible

    sealed interface Arrival {
        data class WhileLive(val retry: Boolean) : Arrival
        data object EmptyWhileLive : Arrival
        data object Sound : Arrival
        data object Empty : Arrival
    }

    /**
     * Emptiness is checked before liveness, so an empty result during a live session is
     * EmptyWhileLive. WhileLive asks for a retry except on the final attempt.
     */
    fun arrival(last: String, ms: Long, live: Boolean, finalAttempt: Boolean): Arrival = when {
        live && emptyResult(last, ms) -> Arrival.EmptyWhileLive
        live -> Arrival.WhileLive(!finalAttempt)
        emptyResult(last, ms) -> Arrival.Empty
        else -> Arrival.Sound
    }

    const val UNREADABLE_RESENDS_MAX = 3

    const val SLOT_SLACK_MS = 1_000L

    const val LATE_CAPTURE_MS = 3_000L

    const val OWN_MODE_LINGER_MS = 3_000L

    /**
     * The post must be no later than SLOT_SLACK_MS after the owner took the slot; a null postedAt
     * never matches.
     */
    fun slotStillOurs(ownerMatches: Boolean, ownerAt: Long, postedAt: Long?): Boolean =
        ownerMatches && postedAt != null && postedAt <= ownerAt + SLOT_SLACK_MS

    /**
     * Both times must be set. Capture starting 3500 ms after the answer counts as late, while 3000
     * ms does not.
     */
    fun lateCapture(captureStartElapsed: Long, answeredElapsed: Long): Boolean =
        captureStartElapsed > 0L && answeredElapsed > 0L &&
                captureStartElapsed - answeredElapsed > LATE_CAPTURE_MS

    /**
     * If the call never ended, the base is ownedAt + UNENDED_MS. For endedAt 10 000 and now 25
     * 000, the delay is 10 000 + 30 000 − 25 000 = 15 000, clamped to 0..30 000. At startup it is
     * raised to at least 20 000.
     */
    fun deadlineDelay(endedAt: Long, ownedAt: Long, now: Long, startup: Boolean): Long {
        val base = if (endedAt > 0L) endedAt else ownedAt + UNENDED_MS
        val delay = (base + SOUND_WAIT_MS - now).coerceIn(0L, SOUND_WAIT_MS)
        return if (startup) maxOf(delay, STARTUP_GRACE_MS) else delay
    }

    fun emptyResult(last: String, ms: Long): Boolean =
        last.isEmpty() || ms <= 0L

    /**
     * With nothing reported, it falls back to the single last file.
     */
    fun resultFiles(reported: List<String>, last: String): List<String> =
        reported.ifEmpty { listOf(last) }

    data class Merge(val files: List<String>, val partial: Boolean)

    fun merge(
        earlierReadable: List<String>,
        earlierAll: List<String>,
        reported: List<String>,
        last: String,
    ): Merge {
        /**
         * Earlier readable files go first, followed by the reported files or last. With no earlier
         * readable files, only reported is used, without the fallback to last.
         */
        val files = if (earlierReadable.isNotEmpty()) earlierReadable + resultFiles(reported, last) else reported
        /**
         * partial is set whenever any earlier file exists, readable or not.
         */
        return Merge(files, partial = earlierAll.isNotEmpty())
    }

    enum class ManyFailed { RETRY, KEEP_RECOVERED, FALLBACK_READABLE }

    fun onManyFailed(finalAttempt: Boolean, keptRecovered: Boolean): ManyFailed = when {
        !finalAttempt -> ManyFailed.RETRY
        keptRecovered -> ManyFailed.KEEP_RECOVERED
        else -> ManyFailed.FALLBACK_READABLE
    }

    /**
     * Returns available parts indexed above the highest taken index, without duplicates and in
     * index order. For taken indices 1 and 2 and available 0, 3, 5, 3, the result is 3, 5.
     */
    fun appendRest(session: String, taken: List<String>, available: List<String>): List<String> {
        // An empty taken list, or any taken part that PartNames.indexOf returns null for, gives an
        // empty result.
        val seen = taken.map { part ->
            HelperContract.PartNames.indexOf(session, part) ?: return emptyList()
        }.maxOrNull() ?: return emptyList()
        return available
            .distinct()
            .mapNotNull { part -> HelperContract.PartNames.indexOf(session, part)?.let { it to part } }
            .filter { it.first > seen }
            .sortedBy { it.first }
            .map { it.second }
    }

    enum class AfterEmpty { RECOVERED, RETRY, NOTHING_CAME }

    fun afterEmpty(recovered: Boolean, finalAttempt: Boolean): AfterEmpty = when {
        recovered -> AfterEmpty.RECOVERED
        !finalAttempt -> AfterEmpty.RETRY
        else -> AfterEmpty.NOTHING_CAME
    }

    enum class Empty { IGNORED, NOTHING_SAVED, RECORD_ONLY }

    /**
     * Adoption or seen sound overrides everything, then ownership decides whether to report that
     * nothing was saved.
     */
    fun onEmpty(adopted: Boolean, owns: Boolean, discarded: Boolean, soundSeen: Boolean = false): Empty = when {
        adopted || soundSeen -> Empty.IGNORED
        tellNothingSaved(owns, discarded) -> Empty.NOTHING_SAVED
        else -> Empty.RECORD_ONLY
    }

    fun tellNothingSaved(owns: Boolean, discarded: Boolean): Boolean =
        owns && !discarded

    enum class NothingCame { WAIT_HELD, TELL_AND_SETTLE }

    fun onNothingCame(held: Boolean): NothingCame =
        if (held) NothingCame.WAIT_HELD else NothingCame.TELL_AND_SETTLE

    fun awaitingHandOver(handedOver: Boolean, adopted: Boolean, settled: Boolean): Boolean =
        handedOver && !adopted && !settled

    /**
     * A zero mark is never alive, and markStale treats it as stale for any real clock value.
     */
    fun markAlive(at: Long, now: Long): Boolean =
        at > 0L && now - at <= OWNED_KEEP_MS

    fun markStale(at: Long, now: Long): Boolean =
        now - at > OWNED_KEEP_MS

    fun asksEndPlan(consumer: Boolean, ledgerMade: Boolean, ran: Boolean = true): Boolean =
        consumer && ledgerMade && ran

    /**
     * A measured result wins. Without one, the capture counts as audible unless everSilenced is
     * true, so null counts as not silenced.
     */
    fun ownAudible(ownOpened: Boolean, everSilenced: Boolean?, measuredAudible: Boolean? = null): Boolean =
        ownOpened && (measuredAudible ?: (everSilenced != true))

    /**
     * Measuring is skipped only when silencing is known not to have happened (false), or when the
     * helper took the capture.
     */
    fun measuresOwn(consumer: Boolean, ownOpened: Boolean, everSilenced: Boolean?, helperTook: Boolean): Boolean =
        consumer && ownOpened && everSilenced != false && !helperTook

    /**
     * Unknown (null) parts never prove sound.
     */
    fun ownPartsAudible(partSilenced: List<Boolean?>): Boolean =
        partSilenced.any { it == false }

    /**
     * Nothing new arrived since the last ask. This requires that an ask was made.
     */
    fun silent(lastAskedAt: Long, seen: Long, seenWhenAsked: Long): Boolean =
        lastAskedAt > 0L && seen == seenWhenAsked

    /**
     * A lack of space never gives up, however many tries have been made.
     */
    fun giveUpUnreadable(tries: Int, noSpace: Boolean): Boolean =
        !noSpace && tries >= UNREADABLE_RESENDS_MAX

    fun ignoreAfterFallback(adopted: Boolean, fellBack: Boolean): Boolean =
        adopted && fellBack

    enum class CopyFail { ALREADY_ADOPTED, RETRY, GIVE_UP }

    fun onCopyFail(adopted: Boolean, finalAttempt: Boolean): CopyFail = when {
        adopted -> CopyFail.ALREADY_ADOPTED
        !finalAttempt -> CopyFail.RETRY
        else -> CopyFail.GIVE_UP
    }

    enum class Measured { SILENT, PROBE_DONE, SWAP }

    fun afterMeasure(measured: Boolean, audible: Boolean, probe: Boolean): Measured = when {
        measured && !audible -> Measured.SILENT
        probe -> Measured.PROBE_DONE
        else -> Measured.SWAP
    }

    /**
     * An empty sequence is not "all silent". A null or true part stops the scan and returns false.
     */
    fun allPartsSilent(audible: Sequence<Boolean?>): Boolean {
        var any = false
        for (bearsSound in audible) {
            any = true
            if (bearsSound != false) return false
        }
        return any
    }

    enum class Swap { ADOPTED, KEPT_OWN, DISCARDED, NO_LEDGER, FAILED }

    enum class AfterSwap { CLEAN_UP, RELEASE, RETRY, PENDING }

    /**
     * Only a failed swap depends on the attempt: it retries, then stays pending on the final
     * attempt.
     */
    fun afterSwap(swap: Swap, finalAttempt: Boolean): AfterSwap = when (swap) {
        Swap.ADOPTED -> AfterSwap.CLEAN_UP
        Swap.KEPT_OWN, Swap.DISCARDED, Swap.NO_LEDGER -> AfterSwap.RELEASE
        Swap.FAILED -> if (finalAttempt) AfterSwap.PENDING else AfterSwap.RETRY
    }

    fun keepLocalCopy(swap: Swap): Boolean = swap == Swap.KEPT_OWN

    /**
     * The order sets precedence: a copy that is both truncated and failed reports TOO_LARGE, and
     * zero bytes count as FAILED.
     */
    fun copyStatus(opened: Boolean, bytes: Long, truncated: Boolean, failed: Boolean, noSpace: Boolean): Copy = when {
        !opened -> Copy.MISSING
        noSpace -> Copy.NO_SPACE
        truncated -> Copy.TOO_LARGE
        failed || bytes <= 0L -> Copy.FAILED
        else -> Copy.OK
    }

    enum class Copy(val ok: Boolean) {
        OK(true), MISSING(false), NO_SPACE(false), TOO_LARGE(false), FAILED(false)
    }

    /**
     * Both a refusal (false) and no answer (null) trigger a re-ask.
     */
    fun reaskForArm(live: Boolean, armed: Boolean?, duplicate: Boolean): Boolean =
        live && armed != true && !duplicate

    fun armWhy(armed: Boolean?): String =
        if (armed == false) "refused" else "no-answer"

    enum class EndPlan { AWAIT, FAILED, OWN }

    /**
     * Order matters. When armed, the plan is AWAIT even if the own capture is audible. When never
     * armed, audible gives OWN. With the helper installed and answered but never armed, the plan
     * is FAILED.
     */
    fun endPlan(discarded: Boolean, duplicate: Boolean, armedEver: Boolean, answered: Boolean, ownAudible: Boolean, helperInstalled: Boolean, alreadyFailed: Boolean = false): EndPlan = when {
        discarded -> EndPlan.OWN
        duplicate -> EndPlan.OWN
        alreadyFailed -> EndPlan.FAILED
        // once the helper has armed, its result is awaited
        armedEver -> EndPlan.AWAIT
        ownAudible -> EndPlan.OWN
        !helperInstalled -> EndPlan.FAILED
        !answered -> EndPlan.AWAIT
        else -> EndPlan.FAILED
    }

    fun causeOf(name: String?): FailCause? =
        FailCause.entries.find { it.name == name }

    /**
     * The order follows endPlan, so a helper that armed is blamed as died before installation or
     * answers are checked.
     */
    fun nothingCause(helperInstalled: Boolean, answered: Boolean, armedEver: Boolean): FailCause = when {
        // armed once and then went quiet
        armedEver -> FailCause.HELPER_DIED
        !helperInstalled -> FailCause.HELPER_MISSING
        // answered without ever arming
        answered -> FailCause.REFUSED
        else -> FailCause.NO_ANSWER
    }

    enum class FailCause {
        HELPER_MISSING,
        REFUSED,
        NO_ANSWER,
        HELPER_DIED,
        // storage problem — our state, not the helper's
        STORAGE,
        COPY_FAILED,
        MIC_OFF,
        SILENCED;

        /**
         * Every cause except STORAGE counts as fixable on the helper side.
         */
        val helperFix: Boolean
            get() = this != STORAGE
    }

    fun silentCause(peakDb: Double): FailCause =
        if (peakDb <= EMPTY_PEAK_DB) FailCause.MIC_OFF else FailCause.SILENCED

    fun copyCause(noSpace: Boolean): FailCause =
        if (noSpace) FailCause.STORAGE else FailCause.COPY_FAILED

    /**
     * A local backup is made only for the OWN plan in the "ready" stage when the helper does not
     * own the session.
     */
    fun backupAtEnd(plan: EndPlan, stage: String?, ownedByHelper: Boolean): Boolean =
        plan == EndPlan.OWN && stage == "ready" && !ownedByHelper

    data class Level(val peakDb: Double, val rmsDb: Double, val silencePercent: Int)

    /**
     * Takes the highest peak and rms and the lowest silence, skipping nulls. An empty or all-null
     * list gives NO_DB and ALL_SILENT.
     */
    fun loudestOf(levels: List<Level?>): Level = Level(
        peakDb = levels.mapNotNull { it?.peakDb }.maxOrNull() ?: NO_DB,
        rmsDb = levels.mapNotNull { it?.rmsDb }.maxOrNull() ?: NO_DB,
        silencePercent = levels.mapNotNull { it?.silencePercent }.minOrNull() ?: ALL_SILENT,
    )

    data class Readable(val indices: List<Int>, val ms: Long) {
        val count get() = indices.size
    }

    /**
     * Null durations mark unreadable parts. For [1000, null, 2500], the indices are [0, 2] and ms
     * is 3500.
     */
    fun readableParts(durations: List<Long?>): Readable = Readable(
        indices = durations.indices.filter { durations[it] != null },
        ms = durations.sumOf { it ?: 0L },
    )

    enum class Recover { UNREADABLE, WHOLE, PARTIAL }

    fun recoverVerdict(found: Int, readable: Int): Recover = when {
        readable == 0 -> Recover.UNREADABLE
        readable < found -> Recover.PARTIAL
        else -> Recover.WHOLE
    }

    /**
     * Any silence below 100% passes here, whereas ownSpeechAudible needs at most 50%.
     */
    fun audible(peakDb: Double, silencePercent: Int): Boolean =
        peakDb > AUDIBLE_PEAK_DB && silencePercent < ALL_SILENT

    enum class FinishNotice { RESULT, SAVING, NONE }

    /**
     * A short drop always shows the result notice, before the plan is considered.
     */
    fun finishNotice(plan: EndPlan, shortDrop: Boolean): FinishNotice = when {
        shortDrop -> FinishNotice.RESULT
        plan == EndPlan.AWAIT -> FinishNotice.SAVING
        plan == EndPlan.FAILED -> FinishNotice.NONE
        else -> FinishNotice.RESULT
    }

    /**
     * Requires an automatic, non-short call not marked failed, and either a "ready" stage or an
     * awaited plan.
     */
    fun postCallCard(
        plan: EndPlan,
        automatic: Boolean,
        shortDrop: Boolean,
        stage: String?,
        failedSince: Boolean = false,
    ): Boolean =
        automatic && !shortDrop && plan != EndPlan.FAILED && !failedSince &&
            (stage == "ready" || plan == EndPlan.AWAIT)

    /**
     * A non-positive list value falls back to the state value, with negatives clamped to 0.
     */
    fun savedShownMs(listMs: Long, stateShownMs: Long): Long =
        if (listMs > 0L) listMs else stateShownMs.coerceAtLeast(0L)

    /**
     * A phone answer time wins over a VoIP sighting, and zero means neither was seen.
     */
    fun answeredAt(phoneAnswered: Long, voipSeen: Long): Long = when {
        phoneAnswered > 0L -> phoneAnswered
        voipSeen > 0L -> voipSeen
        else -> 0L
    }

    /**
     * The duplicate comes first, empty ids are dropped, and a duplicate equal to asked appears
     * once.
     */
    fun stopTargets(asked: String, duplicate: String?): List<String> =
        listOfNotNull(duplicate?.takeIf { it.isNotEmpty() }, asked.takeIf { it.isNotEmpty() }).distinct()

    /**
     * With lastAskedAt 0, any real clock value is already due.
     */
    fun askDue(lastAskedAt: Long, now: Long): Boolean =
        now - lastAskedAt >= ASK_MS

    fun ownSpeechAudible(peakDb: Double, silencePercent: Int): Boolean =
        peakDb > AUDIBLE_PEAK_DB && silencePercent <= OWN_SPEECH_MAX_SILENCE

    fun ownsResultSlot(failed: Boolean, shortDrop: Boolean): Boolean =
        !failed && !shortDrop

    /**
     * A live session is never swept. An ended one always is. An unended one is swept only after
     * UNENDED_MS from ownership, and not at all when ownedAt is unset.
     */
    fun sweepCandidate(endedAt: Long, ownedAt: Long, now: Long, live: Boolean): Boolean = when {
        live -> false
        endedAt > 0L -> true
        ownedAt <= 0L -> false
        now - ownedAt > UNENDED_MS -> true
        else -> false
    }

    fun quietSaved(otherCallLive: Boolean, rewrite: Boolean, toldBefore: Boolean): Boolean =
        otherCallLive || rewrite || toldBefore

    /**
     * For example, with 2 re-asks and the last at 10 000 ms, a re-ask is allowed again from 15 000
     * ms; a third re-ask is the last allowed.
     */
    fun mayReask(reasks: Int, lastReaskAt: Long, now: Long): Boolean =
        reasks < MAX_REASKS &&
                (lastReaskAt <= 0L || now - lastReaskAt >= REASK_GAP_MS)

    /**
     * Without an answer time, the start time counts only for calls connected from the start.
     */
    fun neededAt(answered: Long, connectedFromStart: Boolean, started: Long): Long = when {
        answered > 0L -> answered
        connectedFromStart && started > 0L -> started
        else -> 0L
    }

    /**
     * Release requires a non-empty copy whose size matches the local bytes exactly.
     */
    fun releaseOnPending(localBytes: Long, copiedBytes: Long): Boolean =
        copiedBytes > 0L && localBytes == copiedBytes

    fun skipBackup(awaiting: Boolean, failed: Boolean): Boolean =
        awaiting || failed
}
