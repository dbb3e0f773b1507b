/*
 * Checks callee matching. CalleeNumbers compares numbers by their trailing digits. CalleePolicy
 * uses include and exclude sets to decide recording, waits for a missing name and picks
 * auto-stars. DisplayName and CallCounterpartNames map names, packages and service keys.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CalleeTest {
    @Test fun numbersMatchByEndingDigits() {
        // Formatting, a country code and non-breaking spaces are ignored, and a shorter number
        // matches the end of a longer one.
        assertTrue(CalleeNumbers.same("+82 10-1234-5678", "010\u00A01234\u00A05678"))
        assertTrue(CalleeNumbers.same("01234567", "0501234567"))
        assertFalse(CalleeNumbers.same("0101234567", "0201234567"))
        assertFalse(CalleeNumbers.isNumber("12a3"))
        assertFalse(CalleeNumbers.isNumber("1-+23"))
        assertEquals("010-1234-5678", CalleeNumbers.match("+821012345678", listOf("Kim", "010-1234-5678")))
        // sanitize trims, drops non-numbers and duplicates, and puts 010 before 02 123.
        assertEquals(listOf("010", "02 123"), CalleeNumbers.sanitize(listOf(" 02 123", "Kim", "010", "010")))
    }

    @Test fun policyDecides() {
        val d = CalleePolicy.Decision.entries
        // The second set acts as an exclude list, matches a full-width spelling and wins over the
        // include. A name outside a non-empty include list gets the third decision, and empty sets
        // give the first.
        assertEquals(d[1], CalleePolicy.decide("Robert", setOf("robert"), setOf("ＲＯＢＥＲＴ")))
        assertEquals(d[0], CalleePolicy.decide("010-1234-5678", setOf("+82 10 1234 5678"), emptySet()))
        assertEquals(d[2], CalleePolicy.decide("Lee", setOf("Kim"), emptySet()))
        assertEquals(d[0], CalleePolicy.decide("Lee", emptySet(), emptySet()))
        // Nameless callees: the exclude switch wins; an include list alone records unless recordUnknown is off.
        assertEquals(d[1], CalleePolicy.decide("Unknown", setOf("unknown"), emptySet(), excludeUnknown = true))
        // The non-Latin caller text is excluded by an Unknown entry, so it counts as nameless.
        assertEquals(d[1], CalleePolicy.decide("발신번호 표시제한", emptySet(), setOf("Unknown")))
        assertEquals(d[0], CalleePolicy.decide(null, setOf("Kim"), setOf("Unknown")))
        assertEquals(d[2], CalleePolicy.decide(null, setOf("Kim"), emptySet(), recordUnknown = false))
        assertEquals(d[0], CalleePolicy.decide("", setOf("Kim", "unknown"), emptySet(), recordUnknown = false))
    }

    @Test fun policyWaitsForName() {
        val skip = CalleePolicy.Decision.SKIP_NOT_LISTED
        // With no name yet, a skip decision still records and waits at 7_000 ms after the start,
        // but skips at 10_000. While waiting, the end of the call or a name that does not match
        // discards.
        assertEquals(CalleePolicy.StartVerdict.RECORD_AWAIT_NAME, CalleePolicy.atStart(skip, null, 1_000, 8_000))
        assertEquals(CalleePolicy.StartVerdict.SKIP, CalleePolicy.atStart(skip, null, 1_000, 11_000))
        assertEquals(CalleePolicy.StartVerdict.SKIP, CalleePolicy.atStart(skip, "Kim", 1_000, 2_000))
        assertEquals(CalleePolicy.Awaiting.WAIT, CalleePolicy.whileAwaiting(skip, null, 0, 99_000, ended = false))
        assertEquals(CalleePolicy.Awaiting.DISCARD, CalleePolicy.whileAwaiting(skip, null, 0, 99_000, ended = true))
        assertEquals(CalleePolicy.Awaiting.DISCARD, CalleePolicy.whileAwaiting(skip, "Kim", 1_000, 2_000, ended = false))
        // autoStar ignores case and zero-width characters, but a nameless callee is not starred.
        assertTrue(CalleePolicy.autoStar("KIM\u200B mina", setOf("kim mina")))
        assertFalse(CalleePolicy.autoStar("Unknown", setOf("unknown")))
    }

    @Test fun displayName() {
        assertEquals("Kim", DisplayName.pick(" ", "Kim ", "Lee"))
        assertEquals("Lee", DisplayName.suggestion(" Lee "))
        // Numbers and unknown-number text are not suggested as names.
        assertNull(DisplayName.suggestion("010-1234-5678"))
        assertNull(DisplayName.suggestion("Unknown Number"))
    }

    @Test fun counterpartServices() {
        assertEquals("kakao", CallCounterpartNames.serviceOf("com.kakao.talk"))
        assertNull(CallCounterpartNames.serviceOf(""))
        assertEquals("jp.naver.line.android", CallCounterpartNames.packageOf("line"))
        assertEquals("unknown", CallCounterpartNames.serviceOrUnknown("fax"))
        assertEquals("카카오톡", CallCounterpartNames.labelOf("kakao"))
        assertEquals("unknown", CallCounterpartNames.services.last())
    }
}
