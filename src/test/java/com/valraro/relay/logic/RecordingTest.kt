/*
 * Checks recording-side rules: what a tap on the record controls does, coexistence with other
 * recorder apps, formats, health summaries, notes, search, sorting, retention, the trash folder,
 * and trims at the start and end of a recording. All calls are direct; the trash test works on
 * real files in a TemporaryFolder, and dates are read in UTC.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.RecordThisCall.Skip
import com.valraro.relay.logic.RecordThisCall.Tap
import com.valraro.relay.logic.RecordThisCall.Via
import com.valraro.relay.logic.RecordingSort.Key
import com.valraro.relay.logic.RecordingSort.Option
import com.valraro.relay.logic.Retention.Item
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.TimeZone

class RecordingTest {
    @get:Rule val tmp = TemporaryFolder()
    private val utc = TimeZone.getTimeZone("UTC")
    private val day = 86_400_000L
    private val at = 1_709_632_800_000L // 2024-03-05 10:00 UTC

    @Test fun recordThisCall() {
        assertEquals(Tap.STOP, RecordThisCall.onTap(Via.TILE, "recording", null))
        // A notice tap while starting does nothing, while stopping it reports BUSY, from the
        // widget it opens the app, and when idle it starts only for a nonzero count.
        assertEquals(Tap.NOTHING, RecordThisCall.onTap(Via.NOTICE, "starting", 2))
        assertEquals(Tap.BUSY, RecordThisCall.onTap(Via.NOTICE, "stopping", 3))
        assertEquals(Tap.OPEN_APP, RecordThisCall.onTap(Via.WIDGET, "stopping", 0))
        assertEquals(Tap.START, RecordThisCall.onTap(Via.NOTICE, "idle", 2))
        assertEquals(Tap.NOTHING, RecordThisCall.onTap(Via.NOTICE, "idle", 0))
        // RULE takes precedence over the other two reasons.
        assertEquals(Skip.RULE, RecordThisCall.skip(rule = true, declined = true, headset = true))
        assertEquals(Skip.HEADSET, RecordThisCall.skip(rule = false, declined = false, headset = true))
        // The notice shows once during a call with nothing recording, is kept afterwards,
        // cancelled once recording goes live, and kept after the call ends.
        assertEquals(RecordThisCall.Notice.SHOW, RecordThisCall.notice(inCall = true, callOver = false, recordingLive = false, skip = Skip.RULE, shown = false))
        assertEquals(RecordThisCall.Notice.KEEP, RecordThisCall.notice(inCall = true, callOver = false, recordingLive = false, skip = Skip.RULE, shown = true))
        assertEquals(RecordThisCall.Notice.CANCEL, RecordThisCall.notice(inCall = true, callOver = false, recordingLive = true, skip = Skip.RULE, shown = true))
        assertEquals(RecordThisCall.Notice.KEEP, RecordThisCall.notice(inCall = false, callOver = true, recordingLive = false, skip = Skip.NONE, shown = false))
    }

    @Test fun recordersAndFormats() {
        // Entries are colon-separated "package/.component" pairs; known packages come back once
        // each and unknown or malformed entries are ignored.
        assertEquals(listOf("com.catalinagroup.callrecorder.helper", "com.nll.helper"),
            RecorderCoexistence.conflicting("com.nll.helper/.A: x.y/.B:com.catalinagroup.callrecorder.helper/.S:com.nll.helper/.C:junk"))
        // Entries are trimmed, empty entries and entries without a slash are skipped, and repeats
        // collapse.
        assertEquals(listOf("a", "b"), RecorderCoexistence.enabledPackages(" a/.X::b/.Y:c:a/.Z"))
        assertEquals(emptyList<String>(), RecorderCoexistence.conflicting(null))
        assertEquals("Cube ACR Helper", RecorderCoexistence.fallbackName(RecorderCoexistence.CUBE_HELPER))
        assertNull(RecorderCoexistence.fallbackName("com.nll.helper"))
        // Unknown names fall back to MP4_HQ, and forHelper turns AMR into MP4_LO.
        assertEquals(RecorderFormat.Option.MP4_HQ, RecorderFormat.of("nope"))
        assertEquals(RecorderFormat.Option.MP4_LO, RecorderFormat.forHelper(RecorderFormat.of("amr")))
        assertEquals(listOf(5, 14), listOf(RecorderFormat.Option.AMR, RecorderFormat.Option.MP4_HQ).map { it.megabytesPerHour })
        assertEquals(3, RecorderFormat.HELPER_OPTIONS.size)
        assertNull(RecorderFormat.helperFallback(22_050, 32_000))
        assertEquals(RecorderFormat.DEFAULT, RecorderFormat.helperFallback(22_050, 64_000))
    }

    @Test fun healthAndNotes() {
        val calls = listOf(RecordingHealth.Call("kakao", true, false, 60_000), RecordingHealth.Call("phone", false, true, 1),
            RecordingHealth.Call("kakao", true, true, 1), RecordingHealth.Call("kakao", true, false, 2_999), RecordingHealth.Call("phone", true, false, 9_000))
        // Each call lands in one bucket: 2 999 ms is short, the two 1 ms calls count by their
        // flags, and per-source counts close the line.
        assertEquals("5 · ok 2 · interrupted 1 · silent 1 · short 1 · kakao 3 phone 2", RecordingHealth.summarize(calls))
        assertEquals("0", RecordingHealth.summarize(calls, limit = 0))
        // CRLF becomes LF, a run of blank lines shrinks to one, line ends are trimmed, and the tab
        // before b turns into a space.
        assertEquals("a\n\n b", RecordingNote.clean(" a \r\n\r\n\r\n\tb\t"))
        // A control character or more than 2 000 characters rejects the note, whereas fromImport
        // replaces them with a space and cuts to 1 999 characters plus an ellipsis.
        assertNull(RecordingNote.clean("a\u0007b"))
        assertNull(RecordingNote.clean("x".repeat(2_001)))
        assertEquals("b", RecordingNote.firstLine("\n \n b \nc"))
        assertTrue(RecordingNote.hasMoreLines("a\n\nb"))
        assertFalse(RecordingNote.hasMoreLines("a\n "))
        assertEquals("a b", RecordingNote.fromImport("a\u0007b"))
        assertEquals("x".repeat(1_999) + "\u2026", RecordingNote.fromImport("x".repeat(3_000)))
    }

    @Test fun search() {
        // normalize strips diacritics, lowercases, and removes spaces and hyphens.
        assertEquals("nguyenvanan", RecordingSearch.normalize("Nguyễn Văn-An"))
        // Query words can hit the name, an app alias, the note, the transcript or several date
        // spellings, but a wrong app filter fails even when the name matches.
        val hit = { text: String, filter: String, now: Long -> RecordingSearch.matches("Kim Mina", "카카오톡", "kakao", at, text, filter, now, utc, note = "계약 건", transcript = "Hello there") }
        assertTrue(hit("kim 카톡", RecordingSearch.ANY, at))
        assertTrue(hit("계약 hello 0305", RecordingSearch.ANY, at))
        assertTrue(hit("3월5일 mar 20240305", "kakao", at))
        assertFalse(hit("kim", "zalo", at))
        assertFalse(hit("ma", RecordingSearch.ANY, at))
        assertFalse(hit("lee", RecordingSearch.ANY, at))
        // at is 10:00 UTC, so 13 h later is still today and 14 h later is midnight of the next
        // day.
        assertTrue(hit("오늘", RecordingSearch.TODAY, at + 13 * 3_600_000L))
        assertFalse(hit("", RecordingSearch.TODAY, at + 14 * 3_600_000L))
        assertTrue(hit("yesterday", RecordingSearch.ANY, at + day))
        // Case and punctuation are ignored and null names skipped; two strings with no letters do
        // not match.
        assertTrue(RecordingSearch.samePerson("KIM-mina", listOf(null, "kim mina")))
        assertFalse(RecordingSearch.samePerson("--", listOf("..")))
        assertEquals(listOf("왓츠앱", "왓츠", "와츠앱", "whatsapp"), RecordingSearch.aliasOf("whatsapp"))
    }

    @Test fun sortStoreAndRetention() {
        val items = listOf(Key(1, 30, "b"), Key(3, 10, " A"), Key(2, 30, "c"))
        // NEWEST sorts by start descending, LARGEST by size with the tie at 30 going to the newer
        // item, and NAME trims and ignores case.
        assertEquals(listOf(3L, 2L, 1L), RecordingSort.order(Option.NEWEST, items) { it }.map { it.startedAt })
        assertEquals(listOf(2L, 1L, 3L), RecordingSort.order(Option.LARGEST, items) { it }.map { it.startedAt })
        assertEquals(listOf(3L, 1L, 2L), RecordingSort.order(Option.NAME, items) { it }.map { it.startedAt })
        assertFalse(RecordingSort.keepsDateHeaders(Option.NAME))
        // Equal need and room still fit; a room of -1 does not.
        assertTrue(RecordingStorePolicy.hasRoom(5, 5))
        assertFalse(RecordingStorePolicy.hasRoom(5, -1))
        val now = 100 * day
        val list = listOf(Item("old", now - 10 * day, true), Item("new", now - day, true), Item("mid", now - 5 * day, true),
            Item("local", now - 20 * day, false), Item("star", now - 30 * day, true, starred = true), Item("brought", now - 29 * day, true, brought = true))
        // Items with a false third flag and starred items are kept; 7 days removes "brought" and
        // "old", oldest first, and keepCount 1 spares only "new".
        assertEquals(listOf("brought", "old"), Retention.plan(list, now, keepDays = 7, keepCount = 0))
        assertEquals(listOf("brought", "old", "mid"), Retention.plan(list, now, keepDays = 0, keepCount = 1))
        // dropExported removes every other flagged item but not the brought one; with no limits
        // nothing is removed.
        assertEquals(listOf("old", "mid", "new"), Retention.plan(list, now, keepDays = 0, keepCount = 0, dropExported = true))
        assertEquals(emptyList<String>(), Retention.plan(list, now, 0, 0))
        assertTrue(Retention.runAfterBackup(true, 1))
    }

    @Test fun trashStashesAndRestores() {
        val dir = tmp.newFolder("calls")
        val trash = File(tmp.root, "trash")
        File(dir, "a.m4a").writeText("abc")
        File(dir, "a.segments.json").writeText("{}")
        // A name with ".." or a missing file fails the whole stash and leaves the folder as it
        // was; a repeated name is moved once.
        assertFalse(RecordingTrash.stash(dir, trash, "id", listOf("../x", "missing")))
        assertTrue(RecordingTrash.stash(dir, trash, "id", listOf("a.segments.json", "a.m4a", "a.m4a")))
        assertEquals(emptyList<String>(), dir.list()!!.toList())
        assertTrue(RecordingTrash.intact(trash, "id"))
        // restore counts distinct files and removes both the stash folder and its manifest.
        assertEquals(2, RecordingTrash.restore(trash, dir, "id"))
        assertEquals("abc", File(dir, "a.m4a").readText())
        assertFalse(File(trash, "id").exists() || File(trash, "id.manifest").exists())
        // A file that changed size in the trash makes the set unusable.
        assertTrue(RecordingTrash.stash(dir, trash, "id", listOf("a.m4a")))
        File(trash, "id/a.m4a").writeText("abcd")
        assertFalse(RecordingTrash.intact(trash, "id", dir))
        assertEquals(0, RecordingTrash.restore(trash, dir, "id"))
        assertTrue(RecordingTrash.mine(null, "me"))
        RecordingTrash.purge(trash)
        assertFalse(trash.exists())
    }

    @Test fun trims() {
        // headMs gives 3 500 for 1 000 and 6 000, and 0 when the first argument is 0 or
        // firstIsCaptureStart is false.
        assertEquals(listOf(3_500L, 0L, 0L), listOf(RingbackTrim.headMs(1_000, 6_000), RingbackTrim.headMs(0, 6_000), RingbackTrim.headMs(1_000, 6_000, firstIsCaptureStart = false)))
        // The true flag pulls the end 300 ms back, 10 000 to 9 700, but here not below 1 or below
        // the second argument.
        assertEquals(listOf(9_700L, 10_000L, 1L, 5L), listOf(TailTrim.signalEndAt(10_000, 0, true), TailTrim.signalEndAt(10_000, 0, false), TailTrim.signalEndAt(100, 0, true), TailTrim.signalEndAt(0, 5, true)))
        assertEquals(listOf(0L, 61_500L), listOf(TailTrim.endedAt(0, 9), TailTrim.endedAt(61_000, 61_500)))
        // Only this case trims a tail, 3 000 ms; each of the next three changes one value and gets
        // 0.
        assertEquals(3_000L, TailTrim.tailMs(1_000, 64_500, 61_000, 63_500))
        assertEquals(0L, TailTrim.tailMs(1_000, 61_900, 61_000, 63_500))
        assertEquals(0L, TailTrim.tailMs(1_000, 64_500, 61_000, 3_900))
        assertEquals(0L, TailTrim.tailMs(1_000, 90_000, 61_000, 99_000))
        // Lengths 1 000 ms apart match; 2 501 apart do not.
        assertTrue(TailTrim.lengthMatches(101_000, 100_000))
        assertFalse(TailTrim.lengthMatches(102_501, 100_000))
        // An automatic outgoing unanswered call is discarded up to a span of 95 000 ms, not at 95
        // 001, and discards with ON returns false for a 1 ms span.
        assertTrue(UnansweredDiscard.wouldDiscard("unanswered", automatic = true, outgoing = true, alreadyDiscarded = false, spanMs = 95_000))
        assertFalse(UnansweredDiscard.wouldDiscard("unanswered", true, true, false, 95_001))
        assertFalse(UnansweredDiscard.discards(UnansweredDiscard.ON, "unanswered", true, true, false, 1))
    }
}
