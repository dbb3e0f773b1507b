/*
 * Checks the PIN rules as plain function calls: hashing and validating a PIN, the wait after
 * repeated wrong entries, when the lock must return, the steps for a forgotten PIN, and a session
 * that counts screens coming and going with a grace period.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.PinRecovery.Path
import com.valraro.relay.logic.PinRecovery.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PinTest {
    @Test fun pinLock() {
        // digits folds full-width digits to ASCII, so this hash equals the plain "1234" hash; an
        // empty stored hash matches nothing.
        val hash = PinLock.hash(PinLock.digits("１２３4"))
        assertEquals(PinLock.hash("1234"), hash)
        assertTrue(PinLock.matches(hash, "1234"))
        assertFalse(PinLock.matches("", ""))
        assertTrue(PinLock.usable("0000"))
        assertFalse(PinLock.usable("123"))
        assertFalse(PinLock.usable("12a4"))
        // No wait through four failures, then 30 000 ms at five and 60 000 at six, capped at 900
        // 000 from ten on.
        assertEquals(listOf(0L, 30_000L, 60_000L, 900_000L, 900_000L), listOf(4, 5, 6, 10, 99).map(PinLock::waitAfter))
        assertFalse(PinLock.shouldLock("", 0, 5))
        assertTrue(PinLock.shouldLock(hash, 0, 5))
        // With a stored hash the lock returns once 10 000 ms have passed since the stamp: 10 999
        // is one short and 11 000 locks.
        assertFalse(PinLock.shouldLock(hash, 1_000, 10_999))
        assertTrue(PinLock.shouldLock(hash, 1_000, 11_000))
    }

    @Test fun pinRecovery() {
        assertEquals(Path.NO_SCREEN_LOCK, PinRecovery.path(false, true))
        assertEquals(Path.LOCK_ADDED_LATER, PinRecovery.path(true, PinRecovery.anchorOf(PinRecovery.anchor(false))))
        assertEquals(Path.DEVICE_CREDENTIAL, PinRecovery.path(true, PinRecovery.anchorOf(PinRecovery.ANCHOR_UNKNOWN)))
        assertNull(PinRecovery.anchorOf(7))
        var step = PinRecovery.onForgot(Path.DEVICE_CREDENTIAL)
        assertEquals(Step.CONFIRMING, step)
        assertEquals(Step.EXPLAIN, PinRecovery.onConfirmUnavailable(step))
        assertEquals(Step.IDLE, PinRecovery.onConfirmed(step, ok = false))
        step = PinRecovery.onChooseNewPin(PinRecovery.onConfirmed(step, ok = true))
        assertEquals(Step.NEW_PIN, step)
        assertTrue(PinRecovery.mayReset(step))
        assertEquals(Step.CHOOSE, PinRecovery.onNewPinCancelled(step))
        assertEquals(Step.EXPLAIN, PinRecovery.onForgot(Path.NO_SCREEN_LOCK))
        assertEquals(Step.NEW_PIN, PinRecovery.restore("NEW_PIN"))
        assertEquals(Step.IDLE, PinRecovery.restore("gone"))
        assertFalse(PinRecovery.mayReset(Step.EXPLAIN))
    }

    @Test fun pinSessionRelocksAfterGrace() {
        val session = PinSession(graceMs = 10)
        assertTrue(session.mustLock(hasPin = true))
        session.unlock()
        session.onScreenStarted(0)
        session.onScreenStarted(1)
        // Two starts against one stop leave a screen in front, so the start at 50 does not lock
        // despite the 48 ms gap.
        session.onScreenStopped(2)
        session.onScreenStarted(50)
        assertFalse(session.mustLock(hasPin = true))
        session.onScreenStopped(60)
        session.onScreenStopped(61)
        session.onScreenStopped(62)
        // The extra stops leave nothing in front from 62, but 70 is only 8 ms later, inside the 10
        // ms grace; the later gap from 71 to 81 is exactly 10 ms and locks.
        session.onScreenStarted(70)
        assertFalse(session.mustLock(hasPin = true))
        session.onScreenStopped(71)
        session.onScreenStarted(81)
        assertTrue(session.mustLock(hasPin = true))
        assertFalse(session.mustLock(hasPin = false))
    }
}
