/*
 * Checks the helper-capture rules as pure functions. CaptureLiveLog.Span and the silence watches
 * keep state across calls, so the order of their calls matters. HelperCapturePolicy and
 * HelperSessionPolicy map flags, times and sizes to plans, causes and limits. HelperSourceSwitch
 * and HelperSourceFallback choose the audio source to try next.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.CaptureLiveLog.Line
import com.valraro.relay.logic.HelperCapturePolicy.EndPlan
import com.valraro.relay.logic.HelperCapturePolicy.FailCause
import com.valraro.relay.logic.HelperCapturePolicy.Level
import com.valraro.relay.logic.HelperSessionPolicy.MaxRun
import com.valraro.relay.logic.HelperSessionPolicy.SelfStop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptureTest {
    private val p = HelperCapturePolicy

    @Test fun liveLogFoldsWindowsIntoSpans() {
        val span = CaptureLiveLog.Span()
        val sound = CaptureLiveLog.shape(0, 17, silenced = false, mute = false)
        val zeros = CaptureLiveLog.shape(17, 17, silenced = false, mute = false)
        // The first window of a shape is logged at once, and later windows of the same shape are
        // held back.
        assertEquals(listOf(Line(5, 0, 17, 1, sound, 100)), span.add(5, 0, 17, sound, 100))
        assertEquals(emptyList<Line>(), span.add(9, 0, 17, sound, 200))
        assertEquals(emptyList<Line>(), span.add(3, 0, 17, sound, 300))
        // A new shape flushes the held windows: two of them, with the larger first value 9, zero
        // sum 0, total 34 and last time 300. It then logs the new shape's first window.
        assertEquals(listOf(Line(9, 0, 34, 2, sound, 300), Line(0, 17, 17, 1, zeros, 400)), span.add(0, 17, 17, zeros, 400))
        repeat(4) { assertEquals(emptyList<Line>(), span.add(0, 17, 17, zeros, 500L + it)) }
        // Five held windows of one shape are logged together, so flush has nothing left.
        assertEquals(listOf(Line(0, 85, 85, 5, zeros, 504)), span.add(0, 17, 17, zeros, 504))
        assertNull(span.flush())
        // 3 zeros out of 17 is some zero but not all, and a window of no samples is not all zero.
        assertEquals(listOf(false, true), CaptureLiveLog.shape(3, 17, false, false).let { listOf(it.allZero, it.someZero) })
        assertFalse(CaptureLiveLog.shape(0, 0, false, false).allZero)
    }

    @Test fun capturePolicyGating() {
        assertTrue(p.stillRecording("s", "s", "recording"))
        assertFalse(p.stillRecording("s", "s", "stopping"))
        assertTrue(p.otherCallLive("s", "t", "stopping"))
        // When another call is recording, the answer is OTHER_RECORDING. Otherwise 4 at 3_001
        // quiets for call audio, 2 at 2_000 does not, and the last flag quiets on its own.
        assertEquals(HelperCapturePolicy.QuietWhy.OTHER_RECORDING, p.quietForOtherCall("s", "t", "recording", 2, null, false))
        assertEquals(HelperCapturePolicy.QuietWhy.NONE, p.quietForOtherCall("s", "", "", 2, 2_000, false))
        assertEquals(HelperCapturePolicy.QuietWhy.CALL_AUDIO, p.quietForOtherCall("s", "", "", 4, 3_001, false))
        assertEquals(HelperCapturePolicy.QuietWhy.CALL_AUDIO, p.quietForOtherCall("s", "", "", 3, null, true))
        assertFalse(p.callAudioLive(0))
        assertFalse(p.isCallSession("probe-1"))
        assertTrue(p.busyCandidate(opened = false, busy = "b", session = "s", ownedSession = "o"))
        assertTrue(p.mayReask(2, 1_000, 6_000))
        assertFalse(p.mayReask(3, 0, 6_000))
        // stopTargets returns its two arguments in reverse order.
        assertEquals(listOf("d", "a"), p.stopTargets("a", "d"))
    }

    @Test fun capturePolicyEndPlan() {
        // A discarded recording ends OWN even after a failure, and an earlier failure otherwise
        // ends FAILED. An installed helper that was armed makes the plan AWAIT.
        assertEquals(EndPlan.OWN, p.endPlan(discarded = true, duplicate = false, armedEver = true, answered = true, ownAudible = false, helperInstalled = true, alreadyFailed = true))
        assertEquals(EndPlan.FAILED, p.endPlan(false, false, armedEver = true, answered = true, ownAudible = true, helperInstalled = true, alreadyFailed = true))
        assertEquals(EndPlan.AWAIT, p.endPlan(false, false, armedEver = true, answered = true, ownAudible = true, helperInstalled = true))
        // Without a helper, an answered and audible call keeps its own recording, while an
        // unanswered and silent one fails.
        assertEquals(EndPlan.OWN, p.endPlan(false, false, false, answered = true, ownAudible = true, helperInstalled = false))
        assertEquals(EndPlan.FAILED, p.endPlan(false, false, false, answered = false, ownAudible = false, helperInstalled = false))
        assertEquals(EndPlan.AWAIT, p.endPlan(false, false, false, answered = false, ownAudible = false, helperInstalled = true))
        assertEquals(listOf(FailCause.HELPER_DIED, FailCause.HELPER_MISSING, FailCause.REFUSED, FailCause.NO_ANSWER),
            listOf(p.nothingCause(true, true, true), p.nothingCause(false, true, false), p.nothingCause(true, true, false), p.nothingCause(true, false, false)))
        assertEquals(FailCause.MIC_OFF, p.silentCause(-90.0))
        assertFalse(FailCause.STORAGE.helperFix)
        assertEquals(FailCause.REFUSED, p.causeOf("REFUSED"))
        assertEquals(HelperCapturePolicy.FinishNotice.RESULT, p.finishNotice(EndPlan.FAILED, shortDrop = true))
        assertEquals(HelperCapturePolicy.FinishNotice.SAVING, p.finishNotice(EndPlan.AWAIT, shortDrop = false))
        assertTrue(p.postCallCard(EndPlan.AWAIT, automatic = true, shortDrop = false, stage = null))
        assertFalse(p.postCallCard(EndPlan.OWN, automatic = true, shortDrop = false, stage = "saving"))
        assertTrue(p.backupAtEnd(EndPlan.OWN, "ready", ownedByHelper = false))
        assertEquals(HelperCapturePolicy.AfterSwap.PENDING, p.afterSwap(HelperCapturePolicy.Swap.FAILED, finalAttempt = true))
        // An opened copy of 0 bytes fails, and lack of space outranks the other failure flags.
        assertEquals(HelperCapturePolicy.Copy.FAILED, p.copyStatus(opened = true, bytes = 0, truncated = false, failed = false, noSpace = false))
        assertEquals(HelperCapturePolicy.Copy.NO_SPACE, p.copyStatus(true, 0, truncated = true, failed = true, noSpace = true))
    }

    @Test fun capturePolicyResultFiles() {
        // b, present only in the second list, is left out and makes the merge partial, and the
        // last name is appended.
        assertEquals(HelperCapturePolicy.Merge(listOf("a", "last"), partial = true), p.merge(listOf("a"), listOf("a", "b"), emptyList(), "last"))
        assertEquals(HelperCapturePolicy.Merge(emptyList(), partial = false), p.merge(emptyList(), emptyList(), emptyList(), "last"))
        // Only this session's part names beyond those already held are returned, each once and in
        // order. Another session's file is ignored.
        assertEquals(listOf("s-3.m4a", "s-4.m4a"), p.appendRest("s", listOf("s.m4a", "s-2.m4a"), listOf("s-2.m4a", "s-3.m4a", "s-3.m4a", "s-4.m4a", "x.m4a")))
        assertEquals(emptyList<String>(), p.appendRest("s", listOf("x.m4a"), listOf("s-3.m4a")))
        assertEquals(setOf("s"), p.pendingSessions(listOf("s.pending", "t.m4a")))
        // The current file gets no keep time. A session with a .pending file gets PENDING_KEEP_MS,
        // and any other file gets LOCAL_KEEP_MS.
        assertEquals(listOf(null, HelperCapturePolicy.PENDING_KEEP_MS, HelperCapturePolicy.LOCAL_KEEP_MS),
            listOf("k.m4a", "s.m4a", "t.m4a").map { p.localKeepMs(it, "k.m4a", setOf("s")) })
        // Parts with a known duration are readable, here indexes 0 and 2, totalling 1_500 ms.
        assertEquals(HelperCapturePolicy.Readable(listOf(0, 2), 1_500), p.readableParts(listOf(1_000, null, 500)))
        assertEquals(HelperCapturePolicy.Recover.PARTIAL, p.recoverVerdict(found = 3, readable = 2))
        assertEquals(HelperCapturePolicy.Arrival.EmptyWhileLive, p.arrival("", 5, live = true, finalAttempt = false))
        assertEquals(HelperCapturePolicy.Arrival.WhileLive(retry = false), p.arrival("a", 5, live = true, finalAttempt = true))
        assertEquals(HelperCapturePolicy.Empty.IGNORED, p.onEmpty(adopted = false, owns = true, discarded = false, soundSeen = true))
        assertTrue(p.keepIncoming(savedExists = true, incomingBytes = 5, savedBytes = 5))
    }

    @Test fun capturePolicyTimersAndLevels() {
        // An ended session is due 15_000 ms from now at 25_000. Startup waits 20_000 even long
        // afterwards, and a session that never ended gets 30_000.
        assertEquals(15_000L, p.deadlineDelay(endedAt = 10_000, ownedAt = 0, now = 25_000, startup = false))
        assertEquals(20_000L, p.deadlineDelay(endedAt = 10_000, ownedAt = 0, now = 99_000, startup = true))
        assertEquals(30_000L, p.deadlineDelay(endedAt = 0, ownedAt = 1_000, now = 2_000, startup = false))
        assertTrue(p.sweepCandidate(endedAt = 0, ownedAt = 1, now = HelperCapturePolicy.UNENDED_MS + 2, live = false))
        assertFalse(p.sweepCandidate(endedAt = 5, ownedAt = 1, now = 9, live = true))
        assertTrue(p.lateCapture(5_001, 2_000))
        assertTrue(p.slotStillOurs(true, 1_000, 2_000))
        assertFalse(p.slotStillOurs(true, 1_000, null))
        // loudestOf keeps the highest of the first two values and the lowest third value, and
        // skips null. With no level known it gives -100, -100 and 100.
        assertEquals(Level(-20.0, -30.0, 40), p.loudestOf(listOf(Level(-20.0, -40.0, 60), null, Level(-45.0, -30.0, 40))))
        assertEquals(Level(-100.0, -100.0, 100), p.loudestOf(listOf(null)))
        assertTrue(p.audible(-49.9, 99))
        assertFalse(p.ownSpeechAudible(-10.0, 51))
        // An unknown part, or no parts at all, gives false.
        assertTrue(p.allPartsSilent(sequenceOf(false, false)))
        assertFalse(p.allPartsSilent(sequenceOf(false, null)))
        assertFalse(p.allPartsSilent(emptySequence()))
        // Own audio counts as audible when silencing is unknown, but a measured inaudible result
        // overrides that.
        assertTrue(p.ownAudible(ownOpened = true, everSilenced = null))
        assertFalse(p.ownAudible(ownOpened = true, everSilenced = false, measuredAudible = false))
        assertEquals(7L, p.answeredAt(0, 7))
    }

    @Test fun sessionPolicyStartStopAndWatchdogs() {
        val s = HelperSessionPolicy
        // A running probe is preempted by a call. A running call is reported by session and not
        // preempted. A probe request during a call gets a blank session, and a repeat of the same
        // session counts as opened.
        assertEquals(HelperSessionPolicy.AlreadyRecording(false, "", preempt = true), s.onAlreadyRecording("probe-1", "call-2", false))
        assertEquals(HelperSessionPolicy.AlreadyRecording(false, "call-1"), s.onAlreadyRecording("call-1", "call-2", false))
        assertEquals(HelperSessionPolicy.AlreadyRecording(false, ""), s.onAlreadyRecording("call-1", "probe-2", true))
        assertTrue(s.onAlreadyRecording("a", "a", false).opened)
        assertEquals("probe-5", s.requestedSession("", 5))
        assertEquals("", s.reportedSession(true, "probe-5"))
        assertTrue(s.rereadsName("a", "b", 0))
        // onStart treats 90 as seconds and gives an AutoStop after 90_000 ms.
        assertEquals(HelperSessionPolicy.Start.AutoStop(90_000), s.onStart(90))
        // A stop for another session applies only when the call ended since the start.
        assertTrue(s.stopApplies("a", "b", callEndedSinceStart = true))
        assertFalse(s.stopApplies("a", "b"))
        assertEquals(MaxRun.Extend(1_000, HelperSessionPolicy.MAX_RUN_RECHECK_MS), s.maxRunDecision(true, 0, 1_000, 900))
        assertEquals(MaxRun.Finish(HelperSessionPolicy.HARD_MAX_RUN_MS), s.maxRunDecision(true, 0, HelperSessionPolicy.HARD_MAX_RUN_MS, HelperSessionPolicy.HARD_MAX_RUN_MS))
        // A plain reason schedules a recheck under reason:recheck with true. A reason already
        // ending in :recheck gives false, and past 25_000 the session finishes.
        assertEquals(SelfStop.Recheck("mode:recheck", true), s.selfStopDecision(true, false, 1, 2, "mode"))
        assertEquals(SelfStop.Recheck("mode:recheck", false), s.selfStopDecision(true, false, 1, 2, "mode:recheck"))
        assertEquals(SelfStop.Finish, s.selfStopDecision(true, false, 1, 25_001, "mode"))
        assertEquals(HelperSessionPolicy.ModeWatch.SELF_STOP, s.modeWatchDecision(true, false, false, 0, 9))
        assertEquals(HelperSessionPolicy.Arm(true, false), s.armSelfStop(true, "probe-1", sawEnd = true, callEndedSinceStart = false, kind = "messenger", endReason = "messenger:kakao"))
        assertFalse(s.armSelfStop(true, "s", sawEnd = true, callEndedSinceStart = false, kind = "phone", endReason = "mode").callEndedSinceStart)
        assertTrue(s.phoneIdleStops(true, "phone", inCall = false))
        assertFalse(s.noticeWaiting(probe = false, atRing = false, inCall = false))
        assertTrue(s.warnsSilenced("s", "phone"))
    }

    @Test fun sessionPolicySizingAndSilence() {
        val s = HelperSessionPolicy
        // 60_000 ms at 64_000 gives a segment of 504_000 bytes, and 30_000 ms at that rate is not
        // seamless.
        assertEquals(504_000L, s.segmentBytes(60_000, 64_000))
        assertFalse(s.seamless(30_000, 64_000))
        // partBytes gives -1 for 2_500_000 free bytes and 0 when the second value is 0. Otherwise
        // it gives that value, with 20 MiB coming back as 8 MiB.
        assertEquals(listOf(-1L, 0L, 4L shl 20, 8L shl 20), listOf(s.partBytes(2_500_000, 0), s.partBytes(10L shl 20, 0), s.partBytes(10L shl 20, 4L shl 20), s.partBytes(10L shl 20, 20L shl 20)))
        assertTrue(s.reservesNext(504_000, 504_000))
        assertFalse(s.reservesNext(300_000, 504_000))
        assertFalse(s.reservesNext(0, 0))
        // With 2_000 and 64_000, a refused part is kept at 20_000 but not at 16_000. It is not
        // kept with a second value under 2_000.
        assertTrue(s.keepsRefusedPart(20_000, 2_000, 64_000))
        assertFalse(s.keepsRefusedPart(16_000, 2_000, 64_000))
        assertFalse(s.keepsRefusedPart(70_000, 1_999, 0))
        val watch = HelperSessionPolicy.SilenceWatch()
        // Silencing reported from 1_000 fires system at 3_000, and it fires just once.
        assertNull(watch.tick(1_000, 0, silenced = true))
        assertNull(watch.tick(1_500, 0, silenced = true))
        assertEquals("system", watch.tick(3_000, 0, silenced = true))
        assertNull(watch.tick(20_000, 0, silenced = true))
        val zero = HelperSessionPolicy.SilenceWatch()
        // The non-zero reading at 12_000 restarts the zero count, so zero fires 10_000 ms after
        // the next zero tick at 13_000.
        assertNull(zero.tick(2_000, 0, false, micMuted = true))
        assertNull(zero.tick(3_000, 0, false))
        assertNull(zero.tick(12_000, 5, false))
        assertNull(zero.tick(13_000, 0, false))
        assertEquals("zero", zero.tick(23_000, 0, false))
    }

    @Test fun sourceFallbackAndSwitch() {
        // After 1 with unprocessed support the order is 6, 9 and 7. After 6 without that support
        // it is 1 and 7.
        assertEquals(listOf(6, 9, 7), HelperSourceFallback.after(1, unprocessedSupported = true))
        assertEquals(listOf(1, 7), HelperSourceFallback.after(6, unprocessedSupported = false))
        assertFalse(HelperSourceFallback.worthTrying("no-space"))
        val sw = HelperSourceSwitch
        // next skips sources already tried, heard silent or failing to open, and gives null when
        // none remain.
        assertEquals(1, sw.next(listOf(6), unprocessedSupported = false))
        assertNull(sw.next(listOf(6, 1), unprocessedSupported = false))
        assertEquals(9, sw.next(6, heardSilent = listOf(1), openFailures = emptyMap(), unprocessedSupported = true))
        assertNull(sw.next(6, emptyList(), mapOf(1 to 2), unprocessedSupported = false))
        // A learned source is stored with a fingerprint and read back only for that fingerprint. A
        // stored value naming 4 is refused.
        assertEquals(9, sw.learned(sw.encode("fp", 9), "fp"))
        assertNull(sw.learned(sw.encode("fp", 9), "other"))
        assertNull(sw.learned("fp|4", "fp"))
        // A call starting on 6 switches to the learned source, but a start on 9 is kept.
        assertEquals(1, sw.startSource(6, call = true, learned = 1))
        assertEquals(9, sw.startSource(9, call = true, learned = 1))
        assertEquals(1, sw.learn(true, 6, 1, lastAudible = true))
        assertNull(sw.learn(true, 6, 1, lastAudible = false))
        // Three open failures in a row forget the learned source, and a success resets the streak
        // to 0.
        assertTrue(sw.forgetsLearned(sw.learnedOpenStreak(sw.learnedOpenStreak(sw.learnedOpenStreak(0, true), true), true)))
        assertEquals(0, sw.learnedOpenStreak(2, false))
        assertEquals("learned_source_phone_open_fail", sw.openFailKey("phone"))
        assertTrue(sw.holdsWarning(true, false, false, 20_000, nextLeft = true))
        assertFalse(sw.holdsWarning(true, false, false, 20_001, nextLeft = true))
        val watch = HelperSourceSwitch.Watch()
        // From zero readings, the watch stays quiet at 1_500, then fires zero at 4_500 and sets
        // fired. The third flag leads to system instead, and the fourth keeps the watch quiet.
        assertNull(watch.tick(1_499, 0, false, false))
        assertNull(watch.tick(1_500, 0, false, false))
        assertEquals("zero", watch.tick(4_500, 0, false, false))
        assertTrue(watch.fired)
        assertEquals("system", HelperSourceSwitch.Watch().run { tick(2_000, 0, true, false); tick(5_000, 0, true, false) })
        assertNull(HelperSourceSwitch.Watch().run { tick(2_000, 0, false, true); tick(9_000, 0, false, true) })
    }
}
