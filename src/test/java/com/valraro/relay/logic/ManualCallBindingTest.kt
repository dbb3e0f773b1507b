/*
 * Decides how a manually started recording binds to a call, using the audio mode and the
 * foreground package. It then reads phone state and mode changes as evidence that the call is
 * still held or has ended.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.valraro.relay.logic.ManualCallBinding.Evidence

class ManualCallBindingTest {
    @Test fun bindsAndEnds() {
        // Mode 2 binds as a phone call whatever app is in front. Mode 3 binds as a messenger call,
        // named from the package or "unknown", and mode 0 does not bind.
        assertEquals(ManualCallBinding.Start("phone", messenger = false, bound = true), ManualCallBinding.decide(2, "com.kakao.talk"))
        assertEquals(ManualCallBinding.Start("kakao", messenger = true, bound = true), ManualCallBinding.decide(3, "com.kakao.talk"))
        assertEquals(ManualCallBinding.Start("unknown", messenger = true, bound = true), ManualCallBinding.decide(3, "org.example"))
        assertEquals(ManualCallBinding.Start("discord", messenger = true, bound = true), ManualCallBinding.decide(3, "com.discord"))
        assertEquals(ManualCallBinding.Start("unknown", messenger = false, bound = false), ManualCallBinding.decide(0, "com.kakao.talk"))
        // A ring during a live call is a waiting call; with the mode back at normal the call is gone.
        assertEquals(Evidence.HOLD, ManualCallBinding.cellular(ManualCallBinding.PHONE_RINGING, 2, forcedByUs = false))
        assertEquals(Evidence.ENDED, ManualCallBinding.cellular(ManualCallBinding.PHONE_RINGING, 1, forcedByUs = false))
        assertEquals(Evidence.HOLD, ManualCallBinding.cellular(ManualCallBinding.PHONE_RINGING, null, forcedByUs = false))
        // An idle phone state alone keeps the call held while the mode stays 2; it ends only when
        // idle was also seen before.
        assertEquals(Evidence.HOLD, ManualCallBinding.cellular(ManualCallBinding.PHONE_IDLE, 2, forcedByUs = false))
        assertEquals(Evidence.ENDED, ManualCallBinding.cellular(ManualCallBinding.PHONE_IDLE, 2, false, idleBefore = true))
        // With no phone state, a mode forced by this code still holds the call, while mode 0 means
        // it is gone.
        assertEquals(Evidence.HOLD, ManualCallBinding.cellular(null, 3, forcedByUs = true))
        assertEquals(Evidence.GONE, ManualCallBinding.cellular(null, 0, forcedByUs = false))
        // For VoIP, mode 3 is in call, 0 is gone, 2 is ended, and an unknown mode holds.
        assertEquals(listOf(Evidence.IN_CALL, Evidence.GONE, Evidence.ENDED, Evidence.HOLD), listOf(3, 0, 2, null).map(ManualCallBinding::voip))
        // GONE must last 5_000 ms before the call counts as ended.
        assertTrue(ManualCallBinding.ended(Evidence.GONE, 10_000, 15_000))
        assertFalse(ManualCallBinding.ended(Evidence.GONE, 10_000, 14_999))
        assertTrue(PhoneCallGate.waitingRingEndsCall(null, endsWhenUnknown = true))
    }
}
