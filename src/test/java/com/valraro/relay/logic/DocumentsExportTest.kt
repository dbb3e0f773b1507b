/*
 * Pins down the pure export and document helpers with fixed inputs. It covers reminder identities
 * and mute expiry, matching local recordings against remote Drive copies, error report redaction,
 * exit reason names, export file names, and the marks that decide when an export has settled.
 * Every call is static with literal values, so nothing carries over between tests.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

class DocumentsExportTest {
    @Test fun documentReminderMutes() {
        val item = UnsavedDocs.Item("k", "a.pdf", "ab", "c", "2026-01-01")
        // The identity is always 64 characters, and changing the source and key fields gives a
        // different one.
        assertEquals(64, DocumentReminder.identity(item).length)
        assertNotEquals(DocumentReminder.identity(item), DocumentReminder.identity(item.copy(source = "a", key = "bk")))
        val id = DocumentReminder.identity(item)
        // A mute stored as 11 still hides the reminder at now 10, but one stored as 10 has lapsed,
        // so a mute ends exactly at its stamp.
        assertFalse(DocumentReminder.visible(item, mapOf(id to 11), now = 10))
        assertTrue(DocumentReminder.visible(item, mapOf(id to 10), now = 10))
        val mutes = mapOf("dead" to 5L, "far" to 300L, "near" to 100L, "mid" to 200L)
        // At now 10, "dead" (5) has expired. With max 3, the live entry expiring soonest, "near"
        // at 100, is evicted as well, leaving two.
        assertEquals(setOf("dead", "near"), DocumentReminder.evictions(mutes, now = 10, max = 3))
        assertEquals(setOf("dead"), DocumentReminder.evictions(mutes, now = 10))
    }

    @Test fun driveCopyMatches() {
        val remote = DriveCopy.Remote("id", 10, "ABC", trashed = false, part = "p")
        // Hashes compare without regard to case: remote "ABC" matches a local "abc".
        assertTrue(DriveCopy.confirms(remote, "id", 10) { "abc" })
        assertFalse(DriveCopy.confirms(remote.copy(trashed = true), "id", 10) { "abc" })
        // The hash lambda throws, so a size mismatch has to reject before any hashing.
        assertFalse(DriveCopy.confirms(remote, "id", 11) { error("not hashed") })
        val unstamped = DriveCopy.Remote("u", 10, "abc", false, name = "n.m4a")
        val merged = remote.copy(id = "m", merged = "2:1,2")
        val other = remote.copy(id = "o", part = "q")
        // The merged copy and the copy stamped with another part are skipped, and the unstamped
        // file is matched by name, size and hash.
        assertEquals(unstamped, DriveCopy.existing(listOf(merged, other, unstamped), "p", "n.m4a", 10) { "ABC" })
        assertNull(DriveCopy.existing(listOf(merged, other), "p", "n.m4a", 10) { error("not hashed") })
        assertEquals(merged, DriveCopy.existingMerged(listOf(remote, merged), "p", DriveCopy.mergedTag(listOf(1, 2))))
        // The tag for 2,1 differs from the tag for 1,2, so the order of indices matters.
        assertNull(DriveCopy.existingMerged(listOf(merged), "p", DriveCopy.mergedTag(listOf(2, 1))))
        // A single quote or backslash in the part or name is escaped with a backslash inside the
        // query literals.
        assertEquals("trashed = false and (appProperties has { key='tenciaPart' and value='p\\'1' } or name = 'a\\\\b')", DriveCopy.query("p'1", "a\\b"))
    }

    /**
     * Long digit runs become <num>, while the 8-digit value after bytes= and a 6-digit run stay.
     * Values after name=, filename= and number= become <name>, quoted or not.
     */
    @Test fun errorReportRedacts() {
        assertEquals("bytes=12345678 <num> 123456 name=<name> filename=<name> number=<name>",
            ErrorReport.redact("bytes=12345678 01012345678 123456 name=\"Kim Mina\" filename=a.m4a number=5551234567"))
        val text = ErrorReport.build(listOf("phone" to "01012345678"), listOf("log" to (1..130).map { "l$it" }, "empty" to emptyList()))
        // The section header reports all 130 lines, but only l11 to l130, the last 120, are kept.
        // Field values are redacted too.
        assertTrue(text.startsWith("phone: <num>\n\nlog (130)\nl11\n"))
        // A section with no lines is left out entirely.
        assertFalse("empty" in text)
        assertEquals(emptyList<String>(), ErrorReport.tail(listOf("a"), 0))
    }

    @Test fun exitReasons() {
        // Codes without a name fall back to "reason-" plus the number.
        assertEquals(listOf("anr", "freezer", "reason-99"), listOf(6, 14, 99).map(ExitReasons::name))
        assertFalse(ExitReasons.worthNoting(1))
        assertTrue(ExitReasons.worthNoting(4))
    }

    @Test fun exportFileNames() {
        val utc = TimeZone.getTimeZone("UTC")
        // 1_714_573_800_000 is 2024-05-01 14:30 UTC. Index 1 of total 3 is shown as segment 2, and
        // the extension is lowercased.
        assertEquals("2024-05-01 14-30 카카오톡 · Kim (2구간).m4a", ExportFileName.suggest(1_714_573_800_000, "카카오톡", "Kim", 1, 3, "M4A", utc))
        // A label made only of a space and a zero-width space falls back to the default label. The
        // slash in the name becomes a space, and "flac" still yields .m4a.
        assertEquals("2024-05-01 14-30 통화 · a b.m4a", ExportFileName.suggest(1_714_573_800_000, " \u200B", "a/b", extension = "flac", zone = utc))
        assertEquals("2024-05-01 14-30 A part 2.m4a", ExportFileName.suggest(1_714_573_800_000, "A", index = 1, total = 2, zone = utc, segmentLabel = { i, _ -> " part ${i + 1}" }))
        // An 80-character label and a 40-character name come out as 60 x's, the separator and a
        // single y.
        assertEquals("1970-01-01 00-00 ${"x".repeat(60)} · y.m4a", ExportFileName.suggest(0, "x".repeat(80), "y".repeat(40), zone = utc))
        // The predicate answers "taken". The counter starts at 2 and goes before the extension, so
        // a.m4a and a (2).m4a are passed over.
        assertEquals("a (3).m4a", ExportFileName.unique("a.m4a") { it != "a (3).m4a" })
        // Counting stops at 999 and returns that name even though it is taken.
        assertEquals("a (999)", ExportFileName.unique("a") { true })
    }

    @Test fun exportMarks() {
        // The blank key and the keys found in the given sets are kept, so only "b" may be dropped.
        // With the flag false, nothing is dropped.
        assertEquals(setOf("b"), ExportMarks.droppable(listOf("a", "b", "", "c"), true, setOf("a"), emptySet(), setOf("c")))
        assertEquals(emptySet<String>(), ExportMarks.droppable(listOf("b"), false, emptySet(), emptySet(), emptySet()))
        assertEquals(setOf("a:b", "f", "g"), ExportMarks.folderIds(ExportMarks.partKeys("a:b", "7") + listOf("done:f", "names:", "resent:g", "mg::7", "x:y")))
        // A cloud document provider needs a settle wait before checking; local external storage
        // does not.
        assertTrue(ExportMarks.mustSettle("com.example.cloud", settleAsked = false))
        assertFalse(ExportMarks.mustSettle("com.android.externalstorage.documents", settleAsked = false))
        assertTrue(ExportMarks.checkable(0, 5))
        // A check within SETTLE_MS of the mark is refused, and at exactly SETTLE_MS the export
        // counts as settled.
        assertFalse(ExportMarks.checkable(5, 5 + ExportMarks.SETTLE_MS - 1))
        assertTrue(ExportMarks.settled(5, 5 + ExportMarks.SETTLE_MS))
        // A missing remote size never confirms.
        assertFalse(ExportMarks.sizeConfirms(null, 0))
    }
}
