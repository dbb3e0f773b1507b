/*
 * Drives the messenger call detector and signal state machines through timed sequences. It also
 * checks the static helpers for notices, chosen apps, media folders, chat bubble sides and the
 * outgoing answer timer. The detector and signal instances keep state between calls, so each
 * assertion depends on the calls before it in the same test, with timestamps that only grow.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.MessengerCallDetector.Action
import com.valraro.relay.logic.MessengerCallSignal.NoticeKind
import com.valraro.relay.logic.MessengerCallSignal.Say
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessengerTest {
    @Test fun detectorStartsAndStops() {
        val d = MessengerCallDetector()
        // Communication mode must last 2_000 ms before a START, as startPendingMs reports.
        assertEquals(Action.NONE, d.update(0, "kakao", inCommunication = true, busy = false))
        assertEquals(2_000L, d.startPendingMs(0))
        assertEquals(Action.START, d.update(2_000, "kakao", inCommunication = true, busy = false))
        assertTrue(d.confirmed)
        // Leaving communication mode does not stop the call at once. It may continue until 7_000
        // ms after it was last seen, so STOP comes at 10_000.
        assertEquals(Action.NONE, d.update(3_000, "kakao", inCommunication = false, busy = false))
        assertTrue(d.canContinue(9_999))
        assertEquals(Action.STOP, d.update(10_000, "kakao", inCommunication = false, busy = false))
        // A call seen only on screen stays unconfirmed and ends after a minute.
        assertEquals(Action.NONE, d.update(20_000, "line", false, false, callScreen = true))
        // A call screen alone starts a call after 1_000 ms, but the call stays unconfirmed.
        assertEquals(Action.START, d.update(21_000, "line", false, false, callScreen = true))
        assertFalse(d.confirmed)
        assertEquals(Action.NONE, d.update(60_000, "line", false, false, callScreen = true))
        // The unconfirmed call stops 60_000 ms after its start at 21_000.
        assertEquals(Action.STOP, d.update(81_000, "line", false, false, callScreen = true))
        // Busy without an observed end yields; pausing shifts the timers.
        d.update(90_000, "zalo", true, false); d.update(92_000, "zalo", true, false)
        // The call started at 92_000, and busy with no observed end gives YIELD.
        assertEquals(Action.YIELD, d.update(93_000, "zalo", true, busy = true))
        d.update(100_000, "zalo", true, false)
        d.update(101_000, "zalo", true, false, paused = true)
        // The 1_000 ms before the pause count toward the 2_000 ms wait and the paused time does
        // not, so 1_000 ms remain at 110_000.
        assertEquals(Action.NONE, d.update(110_000, "zalo", true, false))
        assertEquals(1_000L, d.startPendingMs(110_000))
        assertEquals(MessengerCallDetector.ModeKind.VOIP, MessengerCallDetector.modeKind(3))
        assertEquals(MessengerCallDetector.ModeKind.CELLULAR, MessengerCallDetector.modeKind(2))
        // Mode 3 reads as VoIP and mode 2 as cellular.
        assertTrue(MessengerCallDetector.redirected(6))
    }

    @Test fun signalSaysStartsAndEnds() {
        val s = MessengerCallSignal()
        // A ringing call screen announces the start at once, and the later in-call tick announces
        // it again.
        assertEquals(listOf(Say.Started("kakao")), s.onEvent("kakao", callScreen = true, inCall = false, now = 0, ringing = true))
        assertEquals(listOf(Say.Started("kakao")), s.onModeTick(inCall = true, now = 5_000))
        assertEquals("kakao", s.ongoingCall())
        // A mode drop reported as held says nothing and keeps the call held.
        assertEquals(emptyList<Say>(), s.onModeTick(inCall = false, now = 6_000, held = true))
        assertTrue(s.heldCall(6_000))
        assertEquals(listOf(Say.Started("kakao")), s.onModeTick(inCall = true, now = 7_000))
        // Leaving call mode without a hold ends the call.
        assertEquals(listOf(Say.Ended("kakao")), s.onModeTick(inCall = false, now = 60_000))
        // The call screen coming back right after the end only closes it.
        assertEquals(listOf(Say.Ended("kakao", clear = true)), s.onEvent("kakao", true, inCall = false, now = 61_000))
        // The service that just ended stays the bell candidate.
        assertEquals("kakao", s.bellCandidate(61_000))
        // A held call that closes through its call screen, with no hold reported, stays held only
        // for resumeMs after its end.
        val h = MessengerCallSignal()
        h.onEvent("kakao", callScreen = true, inCall = true, now = 0)
        h.onModeTick(inCall = false, now = 1_000, held = true)
        // Returning to the call screen after a hold ends the held call and starts it afresh.
        assertEquals(listOf(Say.Ended("kakao"), Say.Started("kakao")), h.onEvent("kakao", true, inCall = false, now = 20_000))
        assertEquals(listOf(true, false), listOf(h.heldCall(25_000), h.heldCall(40_000)))
        // An unanswered ring ends RING_END_WAIT_MS after ring mode stops.
        val r = MessengerCallSignal()
        r.onEvent("line", callScreen = true, inCall = false, now = 0, ringing = true)
        assertEquals(emptyList<Say>(), r.onModeTick(inCall = false, now = 1_000))
        // Ring mode stopped at 1_000, so the end falls due 4_000 ms later, at 5_000.
        assertEquals(5_000L, r.ringEndDueAt)
        assertFalse(r.ringEndDue(4_999))
        assertEquals(listOf(Say.Ended("line", ring = true)), r.onModeTick(inCall = false, now = 5_000))
    }

    @Test fun signalSeedsAndNotices() {
        val s = MessengerCallSignal()
        // The phone service never seeds. A messenger in call seeds as CALL, and a second seed on
        // the same instance then returns null.
        assertNull(s.seed("phone", inCall = true, now = 0))
        assertEquals(MessengerCallSignal.Seeded.CALL, s.seed("kakao", inCall = true, now = 0))
        assertNull(s.seed("line", inCall = true, now = 0))
        val n = MessengerCallSignal()
        // An accepted call notice is remembered for 30_000 ms and reads as empty at 30_001.
        assertTrue(n.onCallNotice("whatsapp", 0))
        assertEquals("whatsapp", n.callNotice(30_000))
        assertEquals("", n.callNotice(30_001))
        // With a usable notice, entering call mode starts a call for the notice's service.
        assertEquals(listOf(Say.Started("whatsapp")), n.onModeTick(inCall = true, now = 2_000, noticeUsable = true))
        // While that call runs, a notice from another service is refused.
        assertFalse(n.onCallNotice("line", 3_000))
        // A "call" category counts as a call, and so does a full-screen notice with no category.
        // Another category is UNKNOWN even when full screen, and a plain message is OTHER.
        assertEquals(NoticeKind.CALL, MessengerCallSignal.noticeKind(true, "call", fullScreen = false, ongoing = true))
        assertEquals(NoticeKind.CALL, MessengerCallSignal.noticeKind(true, null, fullScreen = true, ongoing = false))
        assertEquals(NoticeKind.UNKNOWN, MessengerCallSignal.noticeKind(true, "alarm", fullScreen = true, ongoing = true))
        assertEquals(NoticeKind.OTHER, MessengerCallSignal.noticeKind(true, "msg", fullScreen = false, ongoing = false))
        // ringAway gives true for a ring flagged true with a different service, and null when the
        // ring flag is null.
        assertEquals(true, MessengerCallSignal.ringAway("line", true, "kakao"))
        assertNull(MessengerCallSignal.ringAway("line", null, "line"))
        // A null lookup still allows notices inside the app. noticeUsable refuses when the flag is
        // false and the lookup names the same service.
        assertTrue(MessengerCallSignal.noticeUsableInApp("line") { null })
        assertFalse(MessengerCallSignal.noticeUsable("line", false) { "line" })
    }

    @Test fun choicesFoldersAndBubbles() {
        // A chosen package that is no longer installed is dropped. With no seen set, one more
        // installed package is added while "b" stays off.
        assertEquals(setOf("a", "com.discord"), MessengerChoices.effective(setOf("a", "gone"), null, listOf("a", "b", "com.discord")))
        // A package missing from the seen set joins the choice, while a seen but unchosen package
        // stays off.
        assertEquals(setOf("a", "c"), MessengerChoices.effective(setOf("a"), setOf("a", "b"), listOf("a", "b", "c")))
        // With no choice at all, every installed package counts.
        assertEquals(setOf("x"), MessengerChoices.effective(null, null, listOf("x")))
        // The media path picks the package when it is among the selected ones.
        assertEquals("com.kakao.talk", MessengerFolders.selectedPackage("/storage/emulated/0/Pictures/KakaoTalk/a.jpg", setOf("com.kakao.talk")))
        // Backslash separators are accepted too.
        assertEquals("왓츠앱", MessengerFolders.label("sdcard\\WhatsApp\\Media\\x.opus"))
        assertEquals("잘로", MessengerFolders.label("/storage/1234-5678/Android/media/com.zing.zalo/zalo/a.m4a"))
        // The folder must belong to its own package; a folder named after another app inside it
        // does not count.
        assertFalse(MessengerFolders.isMessenger("Android/media/com.zing.zalo/line/a.m4a"))
        // A ".." segment disqualifies the path.
        assertFalse(MessengerFolders.isMessenger("Pictures/../KakaoTalk/a.jpg"))
        // Paths outside the known folders get the generic label.
        assertEquals("메신저", MessengerFolders.label("Download/a.pdf"))
        // The bubble spans 600 to 1000 in a 0 to 1080 row. Time text to the left of the bubble
        // means outgoing, and to the right means incoming.
        assertTrue(KakaoBubbleSide.isOutgoing(600, 1000, 0, 1080, infoLeft = 500, infoRight = 590))
        assertFalse(KakaoBubbleSide.isOutgoing(600, 1000, 0, 1080, infoLeft = 1010, infoRight = 1070))
        // With no time text, the side follows position: a bubble hugging the right edge is
        // outgoing, a nearly full-width one is not, and inverted bounds are not.
        assertTrue(KakaoBubbleSide.isOutgoing(600, 1000, 0, 1080, null, null))
        assertFalse(KakaoBubbleSide.isOutgoing(40, 1040, 0, 1080, null, null))
        assertFalse(KakaoBubbleSide.isOutgoing(1000, 600, 0, 1080, null, null))
        val bubble = OutgoingBubble("n1", "hello").apply { stamp = "12:00" }
        // The stamp is left out of equality, and copy resets it to empty.
        assertEquals(OutgoingBubble("n1", "hello"), bubble)
        assertEquals("", bubble.copy().stamp)
    }

    @Test fun outgoingAnswer() {
        // "12:34" is 754 s and "1:05:09" is 3_909 s. Single-digit seconds, three-digit minutes and
        // 60 seconds are rejected, and Arabic-Indic digits after a right-to-left mark parse as
        // 1:05.
        assertEquals(listOf(754, 3_909, null, null, null, 65), listOf("12:34", "1:05:09", "1:5", "123:00", "0:60", "\u200F١:٠٥").map(OutgoingAnswer::timerSeconds))
        val w = OutgoingAnswer.Watch(dialedAt = 10_000)
        // The first reading returns 0 and true, and the second returns 14_200 and false. End
        // reports that 14_200 as the answer time.
        assertEquals(OutgoingAnswer.Step(0, true), w.onTimer("k", 0, 15_200, "com.android.dialer", knownId = true))
        assertEquals(OutgoingAnswer.Step(14_200, false), w.onTimer("k", 1, 16_100, "com.android.dialer", knownId = true))
        assertEquals(OutgoingAnswer.End(OutgoingAnswer.ANSWERED, 14_200, "id"), w.end(20_000, proven = true))
        // A timer that started well before the dial belongs to an earlier call.
        val stale = OutgoingAnswer.Watch(dialedAt = 100_000)
        stale.onTimer("k", 60, 100_500, "p", false)
        // The timer shows 60 s just 500 ms after the dial, so it began before the dial and no
        // answer time is taken.
        assertEquals(0L, stale.onTimer("k", 61, 101_500, "p", false).answeredAt)
        val scans = OutgoingAnswer.Watch(dialedAt = 0)
        assertTrue(scans.onDialingScan("p", 1_000))
        // The early dialing scan is accepted, but the one at 20_000 is refused.
        assertFalse(scans.onDialingScan("p", 20_000))
        // An unproven end is UNKNOWN, and a proven end without an answer is UNANSWERED.
        assertEquals(OutgoingAnswer.End(OutgoingAnswer.UNKNOWN, 0, "unproven"), scans.end(21_000, proven = false))
        assertEquals(OutgoingAnswer.End(OutgoingAnswer.UNANSWERED, 0, "dialing"), scans.end(21_000, proven = true))
        // Ending later changes only the reason: stale at 24_001 and long at 90_001. A watch with
        // no scans ends as few-scans.
        assertEquals("stale", scans.end(24_001, proven = true).why)
        assertEquals("long", scans.end(90_001, proven = true).why)
        assertEquals("few-scans", OutgoingAnswer.Watch(0).end(1_000, true).why)
        assertTrue(OutgoingAnswer.knownTimerId("com.android.incallui", "com.android.incallui:id/elapsedTime"))
        val key = OutgoingAnswer.proofKey("p", 3, "ko-KR")
        // A zero count yields an empty proof key.
        assertEquals("", OutgoingAnswer.proofKey("p", 0, "ko-KR"))
        // A proof stays valid while now minus its saved time is at most PROOF_TTL_MS, and empty
        // keys never validate.
        assertTrue(OutgoingAnswer.proofValid(key, key, 1, OutgoingAnswer.PROOF_TTL_MS + 1))
        assertFalse(OutgoingAnswer.proofValid(key, key, 1, OutgoingAnswer.PROOF_TTL_MS + 2))
        assertFalse(OutgoingAnswer.proofValid("", "", 1, 2))
    }
}
