/*
 * Checks the limits on an import pass, the keys and verdicts used to detect duplicates, and the
 * choice of source folder. ImportCap counts files taken during a pass, while ImportDedupe builds
 * keys and compares them with keys already stored.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.ImportDedupe.Existing
import com.valraro.relay.logic.ImportDedupe.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ImportTest {
    @Test fun capEndsPasses() {
        val cap = ImportCap(2)
        cap.take()
        assertFalse(cap.full)
        cap.take()
        assertTrue(cap.full)
        // A reached cap wins over a limited listing and asks for another pass. A limited listing
        // alone ends as too big.
        assertEquals(ImportCap.End.CONTINUE, ImportCap.end(capReached = true, listLimited = true))
        assertEquals(ImportCap.End.TOO_BIG, ImportCap.end(capReached = false, listLimited = true))
        assertEquals(ImportCap.End.DONE, ImportCap.end(capReached = false, listLimited = false))
    }

    @Test fun dedupeKeysAndVerdicts() {
        val q = ImportDedupe.quickKey("A.m4a", 10, 5)
        // The quick key ignores case in the file name and is 34 characters long.
        assertEquals(q, ImportDedupe.quickKey("a.M4A", 10, 5))
        assertEquals(34, q.length)
        assertEquals("m:abc", ImportDedupe.md5Key("ABC"))
        assertEquals(ImportDedupe.sessionIdFor("ff"), ImportDedupe.sessionIdFor("ff"))
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", ImportDedupe.sha256Hex(ByteArray(0)))
        val existing = listOf(Existing(10_000, 99))
        // The existing call starts at 10_000 with duration 99. Starts 900 or 999 ms away match,
        // but 1_000 or 1_001 ms away do not, whatever precision is passed. A different duration
        // never matches.
        assertTrue(ImportDedupe.sameCall(10_900, 99, 0, existing))
        assertTrue(ImportDedupe.sameCall(9_001, 99, 500, existing))
        assertFalse(ImportDedupe.sameCall(11_001, 99, 60_000, existing))
        assertFalse(ImportDedupe.sameCall(9_000, 99, 500, existing))
        assertFalse(ImportDedupe.sameCall(10_000, 98, 500, existing))
        val c = ImportDedupe.contentKey("ff")
        assertEquals(Verdict.DUPLICATE, ImportDedupe.verdict(listOf(q), null, setOf(q)))
        // Content keys, when present, decide over quick keys: a known quick key with an unknown
        // content key is NEW.
        assertEquals(Verdict.NEW, ImportDedupe.verdict(listOf(q, "q:other"), listOf(c), setOf(q)))
        assertEquals(Verdict.DUPLICATE, ImportDedupe.verdict(emptyList(), listOf("c:x", c), setOf(c)))
        assertEquals(Verdict.NEW, ImportDedupe.verdict(emptyList(), null, emptySet()))
        // A matching call already seen in the listing makes the file a duplicate even with no
        // keys.
        assertEquals(Verdict.DUPLICATE, ImportDedupe.verdict(emptyList(), null, emptySet(), sameCallInList = true))
        // Summaries add field by field, and the third field defaults to 0.
        assertEquals(ImportDedupe.Summary(2, 1, 1), ImportDedupe.Summary(1, 1) + ImportDedupe.Summary(1, 0, 1))
    }

    @Test fun filesAndFolders() {
        assertEquals(ImportFile("k", "n.m4a", 1, 2, null, null, ""), ImportFile("k", "n.m4a", 1, 2))
        // A probe that throws counts as a missing folder, so the next candidate is used. When no
        // folder is found, the default path is returned.
        assertEquals("Recordings/Call", ImportFolders.initial { if (it == "CubeCallRecorder") error("denied") else it == "Recordings/Call" })
        assertEquals("Documents/CubeCallRecorder", ImportFolders.initial { false })
    }
}
