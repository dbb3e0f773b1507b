/*
 * Checks small call-time policies: forced audio-mode decisions, head trimming and the update
 * prompt. It also covers media-store scan queries and keys, merged export of parts with the spread
 * of marks across them, autostart screens per device maker, and the counting in OncePerCall.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.MediaScanPolicy.Checkpoint
import com.valraro.relay.logic.MediaScanPolicy.Query
import com.valraro.relay.logic.MergedExport.Plan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallRulesTest {
    @Test fun forcedModeHeadTrimAndHeadset() {
        // Nothing is forced unless forcing is on and this is a call. When connected and the phone
        // is ringing, it forces. When not connected, it waits while the phone mode rings and
        // forces otherwise.
        assertEquals(ForcedModePolicy.Decision.NONE, ForcedModePolicy.decide(forced = false, connected = true, phoneRinging = false, phoneModeRinging = false))
        assertEquals(ForcedModePolicy.Decision.NONE, ForcedModePolicy.decide(true, true, false, false, call = false))
        assertEquals(ForcedModePolicy.Decision.FORCE, ForcedModePolicy.decide(true, connected = true, phoneRinging = true, phoneModeRinging = true))
        assertEquals(ForcedModePolicy.Decision.WAIT, ForcedModePolicy.decide(true, connected = false, phoneRinging = false, phoneModeRinging = true))
        assertEquals(ForcedModePolicy.Decision.FORCE, ForcedModePolicy.decide(true, connected = false, phoneRinging = false, phoneModeRinging = false))
        // A recheck that still sees ringing reports RINGING. Otherwise a count of 2 gives STABLE
        // and 1 gives RESTORE.
        assertEquals(listOf(ForcedModePolicy.Recheck.RINGING, ForcedModePolicy.Recheck.STABLE, ForcedModePolicy.Recheck.RESTORE),
            listOf(ForcedModePolicy.recheck(true, 3), ForcedModePolicy.recheck(false, 2), ForcedModePolicy.recheck(false, 1)))
        // headMs gives 3_500 for 1_000 and 6_000, but 0 for 1_000 and 4_500 or for a zero first
        // value. A very large second value stops at 120_000.
        assertEquals(listOf(3_500L, 0L, 0L, 120_000L), listOf(HeadTrim.headMs(1_000, 6_000), HeadTrim.headMs(1_000, 4_500), HeadTrim.headMs(0, 6_000), HeadTrim.headMs(1, 500_000)))
        assertEquals(3_500L, HeadTrim.helperHeadMs(0, 6_000, 1_000, 6_000))
        assertEquals(0L, HeadTrim.helperHeadMs(1_000, 6_000, 1_000, 6_000, firstIsCaptureStart = false))
        assertEquals(3_500L, HeadTrim.ownHeadMs(1_000, 6_000))
        assertTrue(HeadsetSkip.skip(enabled = true, headsetConnected = true))
        assertFalse(HeadsetSkip.skip(enabled = false, headsetConnected = true))
    }

    @Test fun updatePrompt() {
        val day = 86_400_000L
        // At priority 4 it asks once a full day has passed since the last ask, and not 1 ms
        // sooner.
        assertTrue(InAppUpdatePolicy.shouldAsk(true, true, priority = 4, stalenessDays = null, busy = false, lastAskAt = 0, now = day))
        assertFalse(InAppUpdatePolicy.shouldAsk(true, true, 4, null, busy = false, lastAskAt = 1, now = day))
        assertTrue(InAppUpdatePolicy.shouldAsk(true, true, 4, 30, busy = false, lastAskAt = 1, now = day + 1))
        // At priority 0, a staleness of 14 still waits longer than a day unless the last ask lies
        // in the future, and 13 does not ask.
        assertFalse(InAppUpdatePolicy.shouldAsk(true, true, 0, 14, busy = false, lastAskAt = 1, now = day + 1))
        assertTrue(InAppUpdatePolicy.shouldAsk(true, true, 0, 14, busy = false, lastAskAt = 5 * day, now = day))
        assertFalse(InAppUpdatePolicy.shouldAsk(true, true, 0, 13, busy = false, lastAskAt = 0, now = day))
        assertFalse(InAppUpdatePolicy.shouldAsk(true, true, 5, null, busy = true, lastAskAt = 0, now = day))
        // busy is true for a positive count or for the flag, and a count of 0 counts like null.
        assertEquals(listOf(true, true, false, false), listOf(InAppUpdatePolicy.busy(2, false), InAppUpdatePolicy.busy(null, true), InAppUpdatePolicy.busy(null, false), InAppUpdatePolicy.busy(0, false)))
        assertFalse(InAppUpdatePolicy.mayRestart(downloaded = true, busy = true))
    }

    @Test fun mediaScan() {
        val cp = Checkpoint(2, "v", "sel", "FULL", generation = 40, at = 2_000_000, scope = "s")
        val query = { sdk: Int, access: String, c: Checkpoint, gen: Long -> MediaScanPolicy.query(sdk, access, "v", "sel", "s", 1_000_000, gen, c) }
        // On SDK 33 with full access and a newer generation, the query is incremental from
        // generation 40. A generation that went back, or partial access now or at the checkpoint,
        // falls back to the 1_000 time bound. SDK 29 gives 1_700, and NONE access throws.
        assertEquals(Query(true, 40), query(33, "FULL", cp, 50))
        assertEquals(Query(false, 1_000), query(33, "FULL", cp, 39))
        assertEquals(Query(false, 1_700), query(29, "FULL", cp, 0))
        assertEquals(Query(false, 1_000), query(33, "PARTIAL", cp, 50))
        assertEquals(Query(false, 1_000), query(33, "FULL", cp.copy(scanAccess = "PARTIAL"), 50))
        assertTrue(runCatching { query(33, "NONE", cp, 50) }.isFailure)
        // legacyKeyVersion keeps the given version for blank or legacy entries and uses a value
        // all entries share. It gives empty text when they differ.
        assertEquals(listOf("v", "a", ""), listOf(listOf(null, " ", "legacy"), listOf("a", "a"), listOf("a", "b")).map { MediaScanPolicy.legacyKeyVersion("v", it) })
        assertEquals("media:ext:1:2:3:0", MediaScanPolicy.sourceKey("ext", 1, 2, 3, storeVersion = "x", legacyVersion = "x"))
        // Matching store and legacy versions give the plain key ending in :0. Otherwise 65
        // characters follow that ending.
        assertEquals(65, MediaScanPolicy.sourceKey("ext", 1, 2, 3, storeVersion = "y").substringAfter(":0:").length)
        assertTrue(MediaScanPolicy.startedSince(1_000, 1_000_999))
        assertFalse(MediaScanPolicy.ready(5, pending = true))
    }

    @Test fun mergedExportAndParts() {
        val m4a = listOf("m4a", "M4A")
        // Parts merge when the counts agree, none failed, nothing is pending and every extension
        // is m4a in any case. A pending part with agreeing counts waits, and the other cases
        // export parts.
        assertEquals(Plan.MERGED, MergedExport.plan(2, 2, 0, false, m4a))
        assertEquals(Plan.WAIT, MergedExport.plan(1, 1, 0, true, m4a))
        assertEquals(Plan.PARTS, MergedExport.plan(2, 0, 0, true, m4a))
        assertEquals(Plan.PARTS, MergedExport.plan(3, 2, 0, false, m4a))
        assertEquals(Plan.PARTS, MergedExport.plan(2, 2, 1, false, m4a))
        assertEquals(Plan.PARTS, MergedExport.plan(2, 2, 0, false, listOf("m4a", "amr")))
        assertEquals(Plan.PARTS, MergedExport.forShare(Plan.WAIT))
        // durationOk allows more drift with a higher third count: 1_750 over passes with 4, while
        // 1_001 over fails with 0.
        assertTrue(MergedExport.durationOk(10_000, 11_750, 4))
        assertFalse(MergedExport.durationOk(10_000, 11_001, 0))
        assertTrue(MergedExport.hasRoom(1_000, 400, 579))
        assertFalse(MergedExport.hasRoom(1_000, 400, 580))
        // Marks shift by their part's start, so 100 in the part at 2_000 becomes 2_100, and only
        // two marks are kept.
        assertEquals(listOf(500L, 2_100L), PartCollapse.marks(listOf(0L to listOf(500L), 2_000L to listOf(100L, 900L)), 2))
        assertEquals(listOf(listOf(0L, 300L), listOf(1_500L)), PartCollapse.distribute(listOf(4_000, -5, 300, 900), listOf(0, 2_000), listOf(2_000, 1_500), 2))
        // Offsets add up earlier durations with the negative one counted as 0, so the total is
        // 3_000.
        assertEquals(listOf(0L, 1_000L, 1_000L), PartCollapse.offsets(listOf(1_000, -5, 2_000)))
        assertEquals(3_000L, PartCollapse.totalMs(listOf(1_000, -5, 2_000)))
        assertEquals(3_500L, PartCollapse.durationMs(listOf(0L to 2_000L, 2_000L to 1_500L)))
        assertTrue(PartCollapse.matchesParts(10_000, 14_000, 3))
        assertFalse(PartCollapse.matches(10_000, 13_001))
    }

    @Test fun autostartScreensAndOncePerCall() {
        assertEquals("com.hihonor.systemmanager", OemAutostart.screens("HUAWEI", "HONOR").first().pkg)
        assertEquals(3, OemAutostart.screens("HUAWEI", "HONOR").size)
        assertEquals("com.oneplus.security", OemAutostart.screens("OnePlus", "").last().pkg)
        assertEquals(emptyList<OemAutostart.Screen>(), OemAutostart.screens("Google", "google"))
        assertEquals(4, OemAutostart.sleepScreens("samsung", "").size)
        // label capitalizes its second argument and falls back to the first when the second is
        // blank.
        assertEquals(listOf("Redmi", "Xiaomi", ""), listOf("redmi" to "Xiaomi", " " to "xiaomi", "" to "").map { OemAutostart.label(it.second, it.first) })
        val once = OncePerCall()
        // A blank id is not noted, and a new id returns true once. flush reports the id only when
        // it was noted more than once, and current is cleared either way.
        assertFalse(once.note(""))
        assertTrue(once.note("a"))
        assertFalse(once.note("a"))
        assertEquals("a" to 2, once.flush())
        assertTrue(once.note("b"))
        assertNull(once.flush())
        assertEquals("", once.current)
    }
}
