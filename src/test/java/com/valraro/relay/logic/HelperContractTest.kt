/*
 * Covers the contract with the helper process: which package to rejoin for a service, version and
 * update checks, staleness and send-time arithmetic, session loss, and names for numbered
 * recording parts.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HelperContractTest {
    @Test fun rejoinKeepsOnlyTheServicesPackage() {
        // The package follows the service key whatever package is passed in. The phone service has
        // no package, and a live session needs no rejoin.
        assertEquals("com.kakao.talk", HelperContract.rejoinPackage("kakao", "com.whatsapp", sessionLive = false))
        assertEquals("com.whatsapp", HelperContract.rejoinPackage("whatsapp", "com.whatsapp", sessionLive = false))
        assertNull(HelperContract.rejoinPackage("phone", "com.whatsapp", sessionLive = false))
        assertNull(HelperContract.rejoinPackage("kakao", "com.kakao.talk", sessionLive = true))
    }

    @Test fun versionsAndSignals() {
        assertTrue(HelperContract.outdated(7))
        assertFalse(HelperContract.outdated(0))
        assertTrue(HelperContract.updateNoticeDue(8, notifiedFor = 10))
        assertFalse(HelperContract.updateNoticeDue(8, notifiedFor = 11))
        assertFalse(HelperContract.updateAvailable(11))
        assertFalse(HelperContract.stale(1_000, 11_000))
        // A stamp is stale only once more than 10_000 ms have passed since it.
        assertTrue(HelperContract.stale(1_000, 11_001))
        // A send at elapsed 4_000, when the elapsed clock reads 5_000, maps to wall 10_000 - 1_000
        // = 9_000. A send later than now is clamped to now.
        assertEquals(9_000L, HelperContract.sentWallAt(4_000, 5_000, 10_000))
        assertEquals(10_000L, HelperContract.sentWallAt(6_000, 5_000, 10_000))
        assertTrue(HelperContract.lostSession("b", "a"))
        // An empty previous session never counts as lost.
        assertFalse(HelperContract.lostSession("b", ""))
        assertEquals("messenger", HelperContract.kindFor(messenger = true, isCall = true))
    }

    @Test fun partNames() {
        val parts = HelperContract.PartNames
        // Index 0 is the bare name and index n gets suffix n+1, so index 2 is s-3.m4a.
        assertEquals("s-3.m4a", parts.name("s", 2))
        // The blank entry is ignored. s-3.m4a is index 2, so the names for indices 0 and 1 are
        // returned.
        assertEquals(listOf("s.m4a", "s-2.m4a"), parts.earlierNames("s", listOf("", "s-3.m4a")))
        // s-1 is never produced, and indices stop at 19, so s-21 is rejected while s-20 maps to
        // 19.
        assertEquals(listOf(0, null, null, 19), listOf("s.m4a", "s-1.m4a", "s-21.m4a", "s-20.m4a").map { parts.indexOf("s", it) })
        assertEquals("s-2.m4a", parts.firstFree("s") { it == "s.m4a" })
        // When every name up to the limit is taken, there is no free name.
        assertNull(parts.firstFree("s") { true })
    }
}
