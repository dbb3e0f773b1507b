/*
 * Turns repeated snapshots of audio mode, call screen, ringing, busy and pause signals into START,
 * STOP, YIELD or NONE for one messenger app at a time. update() first handles busy and ring
 * guards, then pause bookkeeping, and then either debounces a candidate toward START or watches
 * the active app for loss. abandon, defer and retryNow reshape the candidate timing between
 * updates. reset clears per-call state but keeps the quiet window that quietAfterEnd sets.
 */
package com.valraro.relay.logic

import android.media.AudioManager

/**
 * 메신저 앱의 통화 감지기 — 오디오 모드·통화 화면·벨소리 신호로 시작/종료/양보를 판정하는 순수 로직.
 */
class MessengerCallDetector(
    private val holdMs: Long = 2_000L,
    private val lostMs: Long = 8_000L,
    private val screenHoldMs: Long = 1_000L,
    private val unconfirmedMs: Long = 60_000L,
    private val busyEndMs: Long = 2_000L,
    private val quickLostMs: Long = 2_000L,
    private val ringHoldMs: Long = 60_000L,
    private val connectedStartsNow: Boolean = false,
) {
    /**
     * STOP marks an end judged real. YIELD marks an active detection dropped by a busy signal
     * without meeting those end conditions.
     */
    enum class Action { NONE, START, STOP, YIELD }

    /**
     * An empty string means nothing is active.
     */
    private var active: String = ""

    val current: String
        get() = active

    /**
     * Set at START if communication mode is already on, or by any later update that sees it while
     * active.
     */
    private var confirmedFlag = false

    /** 시작 후 실제 통화 모드(inCommunication)가 한 번이라도 관측됐는지. */
    val confirmed: Boolean
        get() = confirmedFlag

    /** 입력 신호 하나를 반영하고, 호출자가 취할 동작을 돌려준다. */
    fun update(
        now: Long,
        app: String,
        inCommunication: Boolean,
        busy: Boolean,
        callScreen: Boolean = false,
        delayMs: Long = screenHoldMs,
        paused: Boolean = false,
        ringing: Boolean = false,
        busyByPhone: Boolean = busy,
        normal: Boolean = !ringing,
        ringOpen: Boolean = false,
        screenLeft: Boolean = false,
        ringBusy: Boolean = busy,
    ): Action {
        // 확정된 통화 중 새 벨이 울리면 바로 끝내지 않고 잠시 붙잡아 둔다.
        val ringGuard = ringing && !inCommunication && active.isNotEmpty() && confirmedFlag && !normalSinceGood
        // While ringGuard holds, ringBusy decides instead of busy, so a new ring during a
        // confirmed call does not drop it by itself.
        if (if (ringGuard) ringBusy else busy) {
            val had = active.isNotEmpty()
            // With busyByPhone, normal mode must have lasted busyEndMs. For example, normalAt=1000
            // and now=2500 gives 1500 < 2000, so the result is YIELD, not STOP.
            val ended = busy && had && confirmedFlag && normalSinceGood && !inCommunication &&
                (!busyByPhone || now - normalAt >= busyEndMs)
            if (ended) quietAfterEnd(active, now)
            reset()
            if (ringGuard) ringHeld = true
            if (!had) return Action.NONE
            return if (ended) Action.STOP else Action.YIELD
        }
        if (ringGuard) {
            // For example, if the ring is first seen at 10000, lastGood is refreshed and NONE is
            // returned until 70000. After that, the normal loss timer (lostMs) runs.
            if (ringHoldSince == NOT_HELD) ringHoldSince = now
            if (now - ringHoldSince < ringHoldMs) {
                lastGood = now
                return Action.NONE
            }
        } else {
            ringHoldSince = NOT_HELD
        }
        if (ringHeld) {
            if (ringing && !inCommunication) return Action.NONE
            ringHeld = false
        }
        // A pause cancels any pending start. It also keeps lastGood and the normal-mode marks
        // current for the active app, so no time limit counts the pause.
        if (paused) {
            if (pausedAt == NOT_PAUSED) pausedAt = now
            pendingStartAt = NOT_DEFERRED
            if (active.isNotEmpty()) {
                if (inCommunication) {
                    lastGood = now
                    normalSinceGood = false
                } else if (normal) {
                    markNormal(now)
                }
            }
            return Action.NONE
        }
        // 일시정지가 풀리면 멈춰 있던 시간만큼 모든 기준 시각을 뒤로 민다.
        if (pausedAt != NOT_PAUSED) {
            // For example, paused at 5000 and resumed at 9000 gives 4000. A candidate seen at 3000
            // then counts from 7000.
            val pausedFor = (now - pausedAt).coerceAtLeast(0L)
            pausedAt = NOT_PAUSED
            if (active.isNotEmpty()) startedAt += pausedFor
            if (candidate.isNotEmpty()) candidateSince += pausedFor
            if (deferredUntil != NOT_DEFERRED) deferredUntil += pausedFor
        }
        // An app name is required, plus either communication mode or the call screen.
        val callSeen = app.isNotEmpty() && (inCommunication || callScreen)
        if (active.isEmpty()) {
            if (!callSeen) {
                candidate = ""
                deferredUntil = NOT_DEFERRED
                return Action.NONE
            }
            // Zero wait only when both signals are present, delayMs is not above screenHoldMs, and
            // the app is outside its quiet window. Communication mode without a screen waits at
            // least holdMs: delayMs 1000 with holdMs 2000 waits 2000.
            val wait = when {
                connectedStartsNow && inCommunication && callScreen && delayMs <= screenHoldMs &&
                    !(app == quietApp && now < quietUntil) -> 0L
                inCommunication && !callScreen -> maxOf(holdMs, delayMs)
                else -> delayMs.coerceAtLeast(0L)
            }
            // A new app restarts the clock. With zero wait, control falls through and starts in
            // this same call.
            if (candidate != app) {
                candidate = app
                candidateSince = now
                deferredUntil = NOT_DEFERRED
                if (wait > 0L) {
                    pendingStartAt = now + wait
                    return Action.NONE
                }
            }
            // A deadline from defer() overrides the computed one. After abandon(), candidateSince
            // may lie in the future, which pushes startAt out.
            val startAt = if (deferredUntil != NOT_DEFERRED) deferredUntil else candidateSince + wait
            pendingStartAt = startAt
            if (now >= startAt) {
                deferredUntil = NOT_DEFERRED
                pendingStartAt = NOT_DEFERRED
                active = app
                lastGood = now
                startedAt = now
                confirmedFlag = inCommunication
                return Action.START
            }
            return Action.NONE
        }
        if (inCommunication) confirmedFlag = true
        if (!confirmedFlag) {
            // startedAt is shifted by pauses, so only unpaused time counts toward unconfirmedMs.
            if (now - startedAt >= unconfirmedMs) {
                quietAfterEnd(active, now)
                reset()
                return Action.STOP
            }
            // Before confirmation, a visible call screen or open ring keeps the detection alive.
            if (callScreen || ringOpen) {
                lastGood = now
                return Action.NONE
            }
        }
        if (inCommunication) {
            lastGood = now
            normalSinceGood = false
            return Action.NONE
        }
        if (normal) markNormal(now)
        // For example, with lastGood=10000, leaving the screen after confirmation stops at 12000;
        // otherwise the stop comes at 18000.
        val limit = if (screenLeft && confirmedFlag) quickLostMs else lostMs
        return if (now - lastGood >= limit) {
            val ended = active
            quietAfterEnd(ended, now)
            reset()
            if (ended.isNotEmpty()) Action.STOP else Action.NONE
        } else {
            Action.NONE
        }
    }

    /** 진행 중인 감지를 버리고, [backoffMs] 뒤부터 같은 앱을 다시 후보로 본다. */
    fun abandon(now: Long, backoffMs: Long = 0L) {
        val ended = active
        if (ended.isEmpty()) return
        quietAfterEnd(ended, now)
        reset()
        candidate = ended
        candidateSince = now + backoffMs
    }

    /** 진행 중인 감지를 내려놓고 [afterMs] 뒤에 다시 시작하도록 미룬다. */
    fun defer(now: Long, afterMs: Long) {
        // Unlike abandon(), no quiet window is set. The fixed deadline is also reported through
        // startPendingMs().
        val app = active
        if (app.isEmpty()) return
        reset()
        candidate = app
        candidateSince = now
        deferredUntil = now + afterMs
        pendingStartAt = deferredUntil
    }

    fun retryNow(now: Long) {
        // This only pulls back an abandon() backoff; a defer() deadline is left alone.
        if (deferredUntil == NOT_DEFERRED && active.isEmpty() && candidate.isNotEmpty() && candidateSince > now) {
            candidateSince = now
        }
    }

    /**
     * This uses lostMs even where update() would apply the shorter quickLostMs.
     */
    fun canContinue(now: Long): Boolean = active.isNotEmpty() && now - lastGood < lostMs

    /** 시작 대기 중이면 남은 시간(ms), 아니면 0. */
    fun startPendingMs(now: Long): Long {
        if (active.isEmpty() && candidate.isNotEmpty()) {
            val at = pendingStartAt
            if (at != NOT_DEFERRED && at > now) return at - now
        }
        return 0L
    }

    val ringHolding: Boolean
        get() = ringHoldSince != NOT_HELD

    /**
     * True while any state could still yield an action, including a pause or a held ring with
     * nothing active.
     */
    val watching: Boolean
        get() = active.isNotEmpty() || candidate.isNotEmpty() || ringHeld || pausedAt != NOT_PAUSED

    // 종료 직후 잠시 같은 앱의 즉시 시작을 막는다.
    private fun quietAfterEnd(app: String, now: Long) {
        if (app.isEmpty()) return
        quietApp = app
        // Only the zero-wait start path checks this window; other waits still apply to the same
        // app.
        quietUntil = now + 3_000L
    }

    private fun markNormal(now: Long) {
        // Keeps the first normal-mode time since the last good signal, so busyEndMs measures the
        // whole stretch.
        if (!normalSinceGood) normalAt = now
        normalSinceGood = true
    }

    fun release() = reset()

    private fun reset() {
        pausedAt = NOT_PAUSED
        ringHeld = false
        ringHoldSince = NOT_HELD
        pendingStartAt = NOT_DEFERRED
        normalSinceGood = false
        normalAt = 0L
        active = ""
        candidate = ""
        candidateSince = 0L
        deferredUntil = NOT_DEFERRED
        lastGood = 0L
        startedAt = 0L
    }

    private var candidate: String = ""
    private var candidateSince = 0L
    private var lastGood = 0L
    private var startedAt = 0L
    private var normalAt = 0L
    private var normalSinceGood = false
    private var quietUntil = 0L
    private var quietApp: String = ""
    private var ringHeld = false
    private var deferredUntil = NOT_DEFERRED
    private var pausedAt = NOT_PAUSED
    private var ringHoldSince = NOT_HELD
    private var pendingStartAt = NOT_DEFERRED

    enum class ModeKind { NONE, VOIP, CELLULAR }
    companion object {
        /**
         * Long.MIN_VALUE cannot be a real timestamp, so it marks "unset" for the three timers.
         */
        private const val NOT_DEFERRED = Long.MIN_VALUE
        private const val NOT_HELD = Long.MIN_VALUE
        private const val NOT_PAUSED = Long.MIN_VALUE

        /**
         * A null or any other mode maps to NONE.
         */
        fun modeKind(mode: Int?): ModeKind = when (mode) {
            AudioManager.MODE_IN_COMMUNICATION -> ModeKind.VOIP
            AudioManager.MODE_IN_CALL -> ModeKind.CELLULAR
            else -> ModeKind.NONE
        }

        /** 오디오 모드가 통화 리디렉션(5 또는 6)인지. */
        fun redirected(mode: Int?): Boolean =
            mode == AudioManager.MODE_CALL_REDIRECT || mode == AudioManager.MODE_COMMUNICATION_REDIRECT
    }
}
