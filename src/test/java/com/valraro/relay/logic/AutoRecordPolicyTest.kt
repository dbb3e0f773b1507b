/*
 * Drives AutoRecordPolicy with Facts whose first two flags mark phone and messenger as already on.
 * The tests check which kinds it turns on or offers, and what Outcome follows a permission ask.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.AutoRecordPolicy.Facts
import com.valraro.relay.logic.AutoRecordPolicy.Kind
import com.valraro.relay.logic.AutoRecordPolicy.Note
import com.valraro.relay.logic.AutoRecordPolicy.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoRecordPolicyTest {
    private val both = setOf(Kind.PHONE, Kind.MESSENGER)

    @Test fun turnsOnWhatIsOffAndOffersTheMissingOne() {
        assertEquals(both, AutoRecordPolicy.toTurnOn(Facts(false, false)))
        // Declining one kind removes it from the set, yet declining both brings both back. A kind
        // that is unavailable is left out.
        assertEquals(setOf(Kind.MESSENGER), AutoRecordPolicy.toTurnOn(Facts(false, false, phoneDeclined = true)))
        assertEquals(both, AutoRecordPolicy.toTurnOn(Facts(false, false, phoneDeclined = true, messengerDeclined = true)))
        // With messenger on and phone declined there is nothing left to turn on. stepDone below
        // stays false while phone is off and not declined.
        assertEquals(emptySet<Kind>(), AutoRecordPolicy.toTurnOn(Facts(false, true, phoneDeclined = true)))
        assertEquals(setOf(Kind.PHONE), AutoRecordPolicy.toTurnOn(Facts(false, false, messengerAvailable = false)))
        assertEquals(Kind.PHONE, AutoRecordPolicy.offer(Facts(false, true)))
        assertNull(AutoRecordPolicy.offer(Facts(true, true)))
        assertFalse(AutoRecordPolicy.stepDone(Facts(false, true)))
        assertTrue(AutoRecordPolicy.stepDone(Facts(false, true, phoneDeclined = true)))
    }

    @Test fun outcomeOfTheAsk() {
        val off = Facts(false, false)
        assertEquals(Outcome(both, emptySet(), Note.NONE), AutoRecordPolicy.afterAsk(off, both, both, phoneStateDenied = false))
        // Outcome holds the kinds turned on, a second set and a Note. Asking for both, getting
        // only messenger and being denied phone state puts phone in the second set with
        // MESSENGER_ONLY.
        assertEquals(Outcome(setOf(Kind.MESSENGER), setOf(Kind.PHONE), Note.MESSENGER_ONLY), AutoRecordPolicy.afterAsk(off, both, setOf(Kind.MESSENGER), phoneStateDenied = true))
        // With nothing granted, phone stays out of the second set and the note is NOTHING. The
        // next case lists phone because messenger was already on.
        assertEquals(Outcome(emptySet(), emptySet(), Note.NOTHING), AutoRecordPolicy.afterAsk(off, both, emptySet(), phoneStateDenied = true))
        assertEquals(Outcome(emptySet(), setOf(Kind.PHONE), Note.MESSENGER_ONLY), AutoRecordPolicy.afterAsk(Facts(false, true), setOf(Kind.PHONE), emptySet(), phoneStateDenied = true))
        // A grant for a kind that was not asked for turns nothing on.
        assertEquals(Outcome(emptySet(), emptySet(), Note.NOTHING), AutoRecordPolicy.afterAsk(off, setOf(Kind.PHONE), setOf(Kind.MESSENGER), phoneStateDenied = false))
    }
}
