/*
 * Spot-checks small policy objects: quiet hours in a given time zone, readiness of setup steps,
 * the support mail body, theme and trace formatting, notice rules and VoIP checks. It also traces
 * how VoipFirstSeen tracks when a call was first seen.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.ReadinessPolicy.Need
import com.valraro.relay.logic.VoipCheck.DeviceSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

class AppRulesTest {
    private val seoul = TimeZone.getTimeZone("Asia/Seoul")
    private val at2330 = 1_714_573_800_000L // 2024-05-01 23:30 in Seoul

    @Test fun quietHours() {
        // Hours 22 and 7 are quiet; 8 and 21 are not.
        assertEquals(listOf(true, true, false, false), listOf(22, 7, 8, 21).map(QuietHours::quiet))
        assertTrue(QuietHours.quietAt(at2330, seoul))
        // The same instant is mid-afternoon in UTC, outside quiet hours.
        assertFalse(QuietHours.quietAt(at2330, TimeZone.getTimeZone("UTC")))
        // From 23:30:59.999 the next loud moment is 08:00, eight and a half hours after 23:30; the
        // result snaps to the hour, not to the input.
        assertEquals(at2330 + 8 * 3_600_000L + 30 * 60_000L, QuietHours.nextLoud(at2330 + 59_999, seoul))
        // Twenty hours earlier is 03:30, still quiet, so the answer is 08:00 that morning, 15.5
        // hours before 23:30.
        assertEquals(at2330 - 15 * 3_600_000L - 30 * 60_000L, QuietHours.nextLoud(at2330 - 20 * 3_600_000L, seoul))
        // A loud instant comes back unchanged.
        assertEquals(5L, QuietHours.nextLoud(5, TimeZone.getTimeZone("GMT-12")))
        // A new problem repeats at once, even in quiet hours.
        assertTrue(QuietHours.repeatNow(sameProblem = false, at2330, inCall = true, seoul))
        assertFalse(QuietHours.repeatNow(sameProblem = true, at2330, inCall = false, seoul))
        // At 08:30 the same problem is still held back, even during a call.
        assertFalse(QuietHours.repeatNow(sameProblem = true, at2330 + 9 * 3_600_000L, inCall = true, seoul))
    }

    @Test fun readiness() {
        // Five positional facts are true, the helper is present, and the listener and sent reader
        // are absent.
        val good = ReadinessPolicy.Facts(true, true, true, true, true, helper = true, listener = false, sentReader = false)
        assertTrue(ReadinessPolicy.allGood(consumer = true, good))
        // The same facts aren't enough when consumer is false.
        assertFalse(ReadinessPolicy.allGood(consumer = false, good))
        assertFalse(ReadinessPolicy.blocking(listOf(Need.BATTERY, Need.OS_UPDATED)))
        assertTrue(ReadinessPolicy.blocking(listOf(Need.BATTERY, Need.AUTO_OFF)))
        // order returns a permutation of the positions 0 to 3 of the four needs.
        assertEquals(listOf(1, 3, 0, 2), ReadinessPolicy.order(listOf(Need.HIBERNATION, Need.MIC, Need.RECENT_FAILED, Need.OTHER)))
        assertTrue(ReadinessPolicy.onboardingNeeded(listOf(ReadinessPolicy.Step(done = false, optional = false))))
        // An undone optional step doesn't call for onboarding.
        assertFalse(ReadinessPolicy.onboardingNeeded(listOf(ReadinessPolicy.Step(done = false, optional = true))))
        val log = listOf(true to 10L, true to 9L, false to 8L)
        assertTrue(ReadinessPolicy.failedStreak(log, 5))
        assertFalse(ReadinessPolicy.failedStreak(log, 9))
        // listShown floors negatives at 0 and keeps 3, but 4 gives 2, with listMore true.
        assertEquals(listOf(0, 3, 2), listOf(-1, 3, 4).map(ReadinessPolicy::listShown))
        assertTrue(ReadinessPolicy.listMore(4))
    }

    @Test fun supportMail() {
        // The message is trimmed, a blank helper version reads none, an empty Android release
        // reads ?, and the manufacturer is dropped when the model already starts with it, ignoring
        // case.
        assertEquals(
            "\n\n\nHelp\nApp: Tencia 2.0 (20, store)\nHelper: none, unknown\nAndroid: ? (API 35)\nDevice: google Pixel 7",
            SupportMail.body(" Help ", "2.0", 20, "store", " ", 9, "", "", 35, "Google", "google Pixel 7"),
        )
        // device joins manufacturer and model, uses whichever one is present alone, and gives ?
        // when both are empty.
        assertEquals(listOf("?", "Samsung", "SM-G991", "Samsung SM-G991"), listOf("" to "", "Samsung" to "", "" to "SM-G991", "Samsung" to "SM-G991").map { SupportMail.device(it.first, it.second) })
    }

    @Test fun themeTraceAndNotices() {
        // Mode names are trimmed and lower-cased; null means auto.
        assertEquals(listOf("dark", "auto", "light"), listOf(" Dark ", null, "LIGHT").map(ThemeMode::of))
        assertEquals(listOf(0, 1, 2), listOf("x", "light", "dark").map(ThemeMode::appNightMode))
        // Fields join as type, reason=, http= and cause=.
        assertEquals("IOException reason=net-down http=503 cause=SocketException", TraceFailure.format("IOException", "net-down", 503, "SocketException"))
        assertEquals("-", TraceFailure.format("java.io.IOException", "Bad Reason", null, "java.io.IOException"))
        // A cause equal to the type is left out.
        assertEquals("X", TraceFailure.format("X", cause = "X"))
        assertTrue(WatchNoticePolicy.shown(null))
        assertFalse(WatchNoticePolicy.shown(0))
        // Matching channels with importance 0 count as blocked; an unknown importance does not.
        assertTrue(WatchNoticePolicy.countsAsBlocked("rec", "rec", 0))
        assertFalse(WatchNoticePolicy.countsAsBlocked("rec", "rec", null))
        assertTrue(WatchNoticePolicy.separateAlert(consumer = true, blocked = true, watchShown = false))
    }

    @Test fun voip() {
        assertEquals(VoipCheck.Verdict.OK, VoipCheck.verdict("a", setOf("b"), setOf("a")))
        assertTrue(VoipCheck.warn(VoipCheck.verdict("c", setOf("b"), setOf("a")), ignored = false))
        // A changed fingerprint needs a new probe on a supported device.
        assertTrue(VoipCheck.needsProbe(DeviceSupport.SUPPORTED, "fp2", "fp1"))
        assertFalse(VoipCheck.needsProbe(DeviceSupport.UNSUPPORTED, "fp", "fp"))
        assertTrue(VoipCheck.deviceWarn(VoipCheck.fromProbe(canOpen = false), ignored = false))
        assertFalse(VoipCheck.deviceWarn(DeviceSupport.UNKNOWN, ignored = false))
        val seen = VoipFirstSeen()
        // A candidate before any in-communication mode leaves at unset, at 0.
        seen.onCandidate(100, "kakao", sessionLive = false, inCommunication = true)
        assertEquals(0L, seen.at)
        seen.onMode(200, inCommunication = true)
        // Only the first in-communication mode sets at; later ones keep 200.
        seen.onMode(300, inCommunication = true)
        assertEquals(200L, seen.at)
        // A candidate while a session is live doesn't move at.
        seen.onCandidate(400, "line", sessionLive = true, inCommunication = true)
        assertEquals(200L, seen.at)
        seen.onCandidate(500, "line", sessionLive = false, inCommunication = true)
        assertEquals(500L, seen.at)
        // A candidate not in communication clears at.
        seen.onCandidate(600, "zalo", sessionLive = false, inCommunication = false)
        assertEquals(0L, seen.at)
        seen.onMode(700, inCommunication = true)
        // forget clears at, even after a new mode.
        seen.forget()
        assertEquals(0L, seen.at)
    }
}
