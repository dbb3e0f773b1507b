/*
 * Spot-checks audio helpers: attachment size limits, audio extension rules, balance-cache file
 * names and rebuild decisions, clarity levels, and when clear copies are used.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.BalanceCache.Action
import com.valraro.relay.logic.ClarityLevel.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioRulesTest {
    private val id = "0f1e2d3c-4b5a-6978-8a9b-acbdcedf0011"
    private val sha = "a".repeat(64)

    @Test fun attachmentLimits() {
        // Null and the direct limit map to the max, -3 clamps up to 1, 5,000 stays, and anything
        // larger is capped.
        assertEquals(listOf(AttachmentLimits.MAX_FILE_BYTES, AttachmentLimits.MAX_FILE_BYTES, 1L, 5_000L, AttachmentLimits.MAX_FILE_BYTES),
            listOf(null, AttachmentLimits.DIRECT_FILE_BYTES, -3L, 5_000L, Long.MAX_VALUE).map(AttachmentLimits::effectiveFileLimit))
    }

    @Test fun audioFiles() {
        // Extensions are trimmed and compared without regard to case.
        assertEquals("m4a", AudioFiles.importTarget(" MP4 "))
        assertNull(AudioFiles.importTarget("flac"))
        assertEquals("ogg", AudioFiles.normalize(" OGG"))
        assertNull(AudioFiles.normalize("mp4"))
        assertEquals("x.m4a", AudioFiles.names("x").first())
        assertTrue(AudioFiles.isAudioOrPart("PART"))
        assertFalse(AudioFiles.isAudio("part"))
        // Sizes exactly at both limits still qualify; one millisecond over does not.
        assertTrue(AudioFiles.balanceable("M4A", AudioFiles.BALANCE_MAX_BYTES, AudioFiles.BALANCE_MAX_MS))
        assertFalse(AudioFiles.balanceable("wav"))
        assertFalse(AudioFiles.balanceable("m4a", durationMs = AudioFiles.BALANCE_MAX_MS + 1))
    }

    @Test fun balanceCacheNamesAndDecisions() {
        assertEquals("$id.balance-v2.m4a", BalanceCache.copyName(id))
        // There are seven legacy names, all recognised as legacy, while the meta name is not.
        assertEquals(7, BalanceCache.legacyNames(id).size)
        assertTrue(BalanceCache.legacyNames(id).all(BalanceCache::isLegacyName))
        assertFalse(BalanceCache.isLegacyName(BalanceCache.metaName(id)))
        // copyIdOf inverts copyName but rejects the next name, a .part file and an indexed copy.
        assertEquals(id, BalanceCache.copyIdOf(BalanceCache.copyName(id)))
        assertEquals(listOf(null, null, null), listOf(BalanceCache.nextName(id), "${BalanceCache.copyName(id)}.part", BalanceCache.copyName(id, 1)).map(BalanceCache::copyIdOf))
        // Positional fields: version 2, source id, source hash and level 4, then ready and an
        // accepted upload id.
        val stored = BalanceCache.Stored(2, id, sha, 4, ready = true, uploadIdOk = true)
        val decide = { s: BalanceCache.Stored?, src: String -> BalanceCache.decide(s, id, src, 4) }
        assertEquals(Action.BUILD, decide(null, sha))
        assertEquals(Action.REUSE, decide(stored, sha))
        assertEquals(Action.RESUME, decide(stored.copy(ready = false), sha))
        // A different version or source id forces a rebuild.
        assertEquals(Action.REBUILD, decide(stored.copy(version = 1, sourceId = "other"), sha))
        // A different level forces a rebuild too.
        assertEquals(Action.REBUILD, decide(stored.copy(level = 2), sha))
        // Unknown readiness, or a hash that differs even only in case, is a mismatch rather than a
        // rebuild.
        assertEquals(Action.MISMATCH, decide(stored.copy(ready = null), sha))
        assertEquals(Action.MISMATCH, decide(stored, sha.uppercase()))
        assertEquals(Action.MISMATCH, decide(stored, "b".repeat(64)))
        // rebuildOnSourceChange turns a changed hash into a rebuild.
        assertEquals(Action.REBUILD, BalanceCache.decide(stored, id, "b".repeat(64), 4, rebuildOnSourceChange = true))
        assertTrue(BalanceCache.freshUploadId(Action.REBUILD))
        // A zero stamp never expires; a copy stamped at 1 is expired 30 days and 2 ms later.
        assertFalse(BalanceCache.expired(0, Long.MAX_VALUE))
        assertTrue(BalanceCache.expired(1, 30 * 86_400_000L + 2))
    }

    @Test fun clarityLevelsAndUse() {
        // Out-of-range levels such as -1 and 9 read as 0.
        assertEquals(listOf(0, 0, 3, 0), listOf(null, -1, 3, 9).map(ClarityLevel::of))
        // stored maps 9 to 4 for a consumer, and null to 0.
        assertEquals(4, ClarityLevel.stored(9, consumer = true))
        assertEquals(0, ClarityLevel.stored(null, consumer = false))
        // Levels 0 and 7 map to OFF, 1 to LIGHT, 3 to NORMAL and 5 to STRONG.
        assertEquals(listOf(Step.OFF, Step.LIGHT, Step.NORMAL, Step.STRONG, Step.OFF), listOf(0, 1, 3, 5, 7).map(ClarityLevel::stepOf))
        // pick gives null for level 3 at NORMAL, and 2 at LIGHT.
        assertNull(ClarityLevel.pick(3, Step.NORMAL))
        assertEquals(2, ClarityLevel.pick(3, Step.LIGHT))
        // The phone takes the first level; other services take the second.
        assertEquals(6, ClarityLevel.forService("phone", 6, 2))
        assertEquals(2, ClarityLevel.forService("kakao", 6, 2))
        // A blank service gives the listed service that isn't unknown.
        assertEquals("kakao", ClarityLevel.serviceOf(" ", listOf("unknown", "kakao")))
        // Level 6 adds 12 dB.
        assertEquals(12.0, ClarityLevel.extraGainDb(6), 0.0)
        assertTrue(ClarityUse.playClear(2, preferOriginal = false, copyReady = true))
        assertFalse(ClarityUse.playClear(0, preferOriginal = false, copyReady = true))
        // Make is offered while no part is ready, but not once one is.
        assertTrue(ClarityUse.offersMake(2, checked = true, making = false, parts = 2, readyParts = 0))
        assertFalse(ClarityUse.offersMake(2, checked = true, making = false, parts = 2, readyParts = 1))
        // Sharing the clear copy needs a non-empty list of parts, all of which have copies.
        assertTrue(ClarityUse.shareClear(2, false, listOf("a", "b"), setOf("a", "b", "c")))
        assertFalse(ClarityUse.shareClear(2, false, emptyList(), setOf("a")))
        // Copies are refreshed on open when reused or resumed, but not on fresh builds.
        assertTrue(ClarityUse.refreshOnOpen(2, listOf(Action.REUSE, Action.RESUME)))
        assertFalse(ClarityUse.refreshOnOpen(2, listOf(Action.BUILD)))
        assertTrue(ClarityUse.offersChoice(4, readyParts = 1))
    }
}
