/*
 * Unit tests for pure setup policies: the first-call check state machine, folder access alerts, an
 * import offer, helper watch problems and reminder timing, and the HTTP exposure check for server
 * URLs. Each test compares literal inputs with exact results, so each assertion is a worked
 * example of one rule.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.FirstCallCheck.Kind
import com.valraro.relay.logic.FirstCallCheck.State
import com.valraro.relay.logic.HelperWatchPolicy.Problem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupChecksTest {
    @Test fun firstCallCheckFlow() {
        // With no saved OS version on a fresh install, the check arms as FRESH.
        var state = FirstCallCheck.onAppStart(State(), saved = null, current = "14", fresh = true)
        assertEquals(State(armed = Kind.FRESH), state)
        // A quiet save leaves the state alone and yields no kind. A normal save records the id,
        // clears the armed kind and returns FRESH.
        assertEquals(state to null, FirstCallCheck.onSaved(state, "s1", savedCall = true, quiet = true))
        val (invited, kind) = FirstCallCheck.onSaved(state, "s1", savedCall = true, quiet = false)
        assertEquals(State(null, "s1", Kind.FRESH) to Kind.FRESH, invited to kind)
        assertEquals("s1", FirstCallCheck.card(invited, exists = true))
        state = FirstCallCheck.onListened(invited)
        // Once the recording has been listened to, the card is empty even though the recording
        // exists.
        assertEquals("", FirstCallCheck.card(state, exists = true))
        // A saved version of 14 against a current 15 on a non-fresh start arms OS_UPDATE.
        assertEquals(State(armed = Kind.OS_UPDATE), FirstCallCheck.onAppStart(state, saved = "14", current = "15", fresh = false))
        assertEquals(state, FirstCallCheck.onAppStart(state, saved = null, current = "15", fresh = true))
        assertTrue(FirstCallCheck.onDismissed(invited).closed)
        // A blank saved version does not count as an OS change.
        assertFalse(OsChangePolicy.changed(" ", "15"))
    }

    @Test fun folderAccessAndCubeOffer() {
        // Names in the first set but not in the second are alerted: {a,b} against {a,c} gives {b}.
        assertEquals(setOf("b"), FolderAccess.toAlert(setOf("a", "b"), setOf("a", "c")))
        assertEquals(setOf("a", "b"), FolderAccess.nextAlerted(setOf("a", "b"), setOf("a", "c"), setOf("b")))
        // A positive first value wins, and otherwise the second is used: 0 gives 500, 300 stays
        // 300 even beside 0, and -5 gives -1.
        assertEquals(listOf(500L, 300L, 300L, -1L), listOf(0L to 500L, 300L to 500L, 300L to 0L, -5L to -1L).map { FolderAccess.inheritedAddedAt(it.first, it.second) })
        assertTrue(FolderAccess.allCopied(2, 0, 0))
        assertFalse(FolderAccess.allCopied(0, 0, 0))
        assertTrue(FolderAccess.lost(read = true, write = true, denied = true))
        assertTrue(CubeImportOffer.show(true, importedAny = false, importRunning = false, dismissed = false, recordingBlocked = false))
        assertFalse(CubeImportOffer.show(true, importedAny = false, importRunning = true, dismissed = false, recordingBlocked = false))
    }

    @Test fun helperWatch() {
        // The package must match a whole component before the slash. A longer package that only
        // starts with it does not count.
        assertTrue(HelperWatchPolicy.accessibilityOn("a/.X: com.valraro.relay.helper/.Watch", "com.valraro.relay.helper"))
        assertFalse(HelperWatchPolicy.accessibilityOn("com.valraro.relay.helper.other/.Watch", "com.valraro.relay.helper"))
        // A given app problem outranks MISSING.
        assertEquals(Problem.APP_MIC, HelperWatchPolicy.problem(true, installed = false, accessibilityOn = false, app = Problem.APP_MIC))
        assertEquals(Problem.MISSING, HelperWatchPolicy.problem(true, installed = false, accessibilityOn = false))
        assertEquals(Problem.STUCK, HelperWatchPolicy.problem(true, true, true, accessibilityBound = false))
        assertEquals(Problem.NONE, HelperWatchPolicy.problem(false, installed = false, accessibilityOn = false))
        assertEquals(Problem.APP_CHANNEL, HelperWatchPolicy.appProblem(true, true, true, channelOn = false))
        assertFalse(HelperWatchPolicy.postsFromState(Problem.STUCK))
        assertTrue(HelperWatchPolicy.postsOnState(true, false))
        // The same denied inputs mean notifications are off on API 32 but not on API 33.
        assertTrue(HelperWatchPolicy.notificationsTurnedOff(32, notifyGranted = false, notificationsOn = false))
        assertFalse(HelperWatchPolicy.notificationsTurnedOff(33, notifyGranted = false, notificationsOn = false))
        val every = HelperWatchPolicy.EVERY_MS
        // From a last notice at EVERY_MS, the next one is due exactly one interval later. A clock
        // earlier than the last notice also notifies, and a notice that is still shown blocks
        // another.
        assertTrue(HelperWatchPolicy.shouldNotify(Problem.OFF, every, 2 * every))
        assertFalse(HelperWatchPolicy.shouldNotify(Problem.OFF, every, 2 * every - 1))
        assertTrue(HelperWatchPolicy.shouldNotify(Problem.OFF, every, every - 1))
        assertFalse(HelperWatchPolicy.shouldNotify(Problem.OFF, 0, 1, stillShown = true))
        assertEquals(60_000L, HelperWatchPolicy.bootDelayMs(240_000))
        assertNull(HelperWatchPolicy.bootDelayMs(HelperWatchPolicy.BOOT_WINDOW_MS))
    }

    @Test fun httpExposure() {
        val public = listOf("http://nas.example.com/dav", "http://8.8.8.8", "http://[fe80::1]/", "http://172.32.0.1", "http://100.128.0.1")
        val private = listOf("https://nas.example.com", "http://localhost./x", "HTTP://user@192.168.0.2:5005/dav", "http://[::1]:8866",
            "http://nas.local", "http://172.16.0.1", "http://100.64.0.1", "http://169.254.1.1?q", "http://", "http://10.0.0.256x")
        assertEquals(public.map { true }, public.map(HttpExposure::insecurePublicHttp))
        // Only the last private entry is flagged: 256x is not an IPv4 literal, so it is judged as
        // a host name.
        assertEquals(listOf(false, false, false, false, false, false, false, false, false, true), private.map(HttpExposure::insecurePublicHttp))
    }
}
