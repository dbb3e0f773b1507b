/*
 * Checks the pure rules around backup. BackupAlert decides from the previous state, the last alert
 * time and how long the target has been unreachable whether a failure alerts. The other helpers
 * turn counts, flags and stored strings into backlog picks, a connect mode, keep prompts, mark
 * keys and a displayed status.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.BackupAlert.NetSnapshot
import com.valraro.relay.logic.BackupKeep.Choice
import com.valraro.relay.logic.BackupStatus.Kind
import com.valraro.relay.logic.BackupStatus.Net
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupTest {
    private val day = 86_400_000L

    @Test fun alertsAtMostDailyAndAfterThreeDaysAway() {
        // An alert fires when state changes from ok to failing, or when the user must act. It does
        // not fire again for a failure that was already failing.
        assertTrue(BackupAlert.shouldAlert(true, previousOk = true, needsUser = false, lastAlertAt = 0, now = 10 * day))
        assertFalse(BackupAlert.shouldAlert(true, previousOk = false, needsUser = false, lastAlertAt = 0, now = 10 * day))
        assertTrue(BackupAlert.shouldAlert(true, previousOk = false, needsUser = true, lastAlertAt = 0, now = 10 * day))
        // Less than a day since the last alert suppresses a new one, but a last-alert time in the
        // future does not.
        assertFalse(BackupAlert.shouldAlert(true, true, false, lastAlertAt = 9 * day + 1, now = 10 * day))
        assertTrue(BackupAlert.shouldAlert(true, true, false, lastAlertAt = 11 * day, now = 10 * day))
        // Two days unreachable keeps even a fresh failure quiet. At three days the alert fires,
        // although the previous run had failed.
        assertFalse(BackupAlert.shouldAlert(true, true, false, 0, 10 * day, unreachableSince = 8 * day))
        assertTrue(BackupAlert.shouldAlert(true, false, false, 0, 10 * day, unreachableSince = 7 * day))
        assertFalse(BackupAlert.shouldAlert(false, true, true, 0, 10 * day))
        // nextUnreachableSince keeps an existing start, and sets now when none or a future one is
        // stored. It clears to 0 after a successful attempt and keeps the start when nothing was
        // attempted.
        assertEquals(listOf(5L, 9L, 9L, 0L, 5L), listOf(
            BackupAlert.nextUnreachableSince(5, false, failed = true, unreachable = true, now = 9),
            BackupAlert.nextUnreachableSince(0, false, failed = true, unreachable = true, now = 9),
            BackupAlert.nextUnreachableSince(12, false, failed = true, unreachable = true, now = 9),
            BackupAlert.nextUnreachableSince(5, attempted = true, failed = false, unreachable = false, now = 9),
            BackupAlert.nextUnreachableSince(5, attempted = false, failed = false, unreachable = false, now = 9),
        ))
        assertFalse(BackupAlert.nextOk(true, attempted = true, failed = true))
        assertTrue(BackupAlert.nextOk(false, attempted = true, failed = false))
        val start = NetSnapshot(1, setOf(1, 2))
        // Gaining a network is no change. Losing one, or any change of the first number (including
        // to 0), counts as a change.
        assertEquals(listOf(false, true, true, true), listOf(NetSnapshot(1, setOf(1, 2, 3)), NetSnapshot(1, setOf(1)), NetSnapshot(2, setOf(1, 2)), NetSnapshot(0, setOf(1, 2))).map { BackupAlert.networkChanged(start, it) })
        assertTrue(BackupAlert.awayFailure(BackupAlert.NetFailure.ABORTED, networkChanged = true))
        assertFalse(BackupAlert.awayFailure(BackupAlert.NetFailure.ABORTED, networkChanged = false))
        assertTrue(BackupAlert.endOfCallAlert(consumer = false, decided = false))
        assertTrue(BackupAlert.defersNewFailure(decided = true, posts = false))
    }

    @Test fun backlogConnectAndNetwork() {
        // The eligible keys 5, 3, 2 and 1 are taken largest first up to the limit of two, and Pick
        // also reports the 2 eligible items left over. A negative limit takes none and leaves all
        // 5.
        val pick = BackupBacklog.pick(listOf(1L, 5L, 3L, 4L, 2L), { it != 4L }, { it }, 2)
        assertEquals(BackupBacklog.Pick(listOf(5L, 3L), 2), pick)
        assertEquals(BackupBacklog.Pick(emptyList<Long>(), 5), BackupBacklog.pick(listOf(1L, 2L, 3L, 4L, 5L), { true }, { it }, -1))
        assertEquals(listOf(IndexedValue(1, "b")), BackupBacklog.unsent(listOf("a", "b")) { it == "a" })
        // Accounts are compared after trimming and ignoring case, and two blank ones give FRESH.
        assertEquals(BackupConnect.Mode.RESUME, BackupConnect.mode(" Me@Mail.com", "me@mail.com "))
        assertEquals(BackupConnect.Mode.FRESH, BackupConnect.mode("", " "))
        assertFalse(BackupConnect.asksEarlier(fresh = true, earlier = 0))
        // allow is false only when the first flag is set and the second is not.
        assertEquals(listOf(true, false, true), listOf(false to false, true to false, true to true).map { BackupNetwork.allow(it.first, it.second) })
    }

    @Test fun keepChoices() {
        // With 10 current the list has six entries, with 10 placed in order among the day choices.
        // With 14 current it has five.
        assertEquals(listOf(BackupKeep.NEVER, BackupKeep.CONFIRMED) + listOf(7, 10, 14, 30).map { Choice(false, it) }, BackupKeep.options(Choice(false, 10)))
        assertEquals(5, BackupKeep.options(BackupKeep.current(drop = false, days = 14)).size)
        assertEquals(BackupKeep.CONFIRMED, BackupKeep.current(drop = true, days = 9))
        val ask = { from: Choice, to: Choice -> BackupKeep.ask(from, to) }
        // Switching to CONFIRMED asks about dropping. Shortening the days, or moving from NEVER to
        // days, asks about days. Lengthening, or leaving CONFIRMED, asks nothing.
        assertEquals(BackupKeep.Ask.DROP, ask(Choice(false, 7), BackupKeep.CONFIRMED))
        assertEquals(BackupKeep.Ask.DAYS, ask(Choice(false, 14), Choice(false, 7)))
        assertEquals(BackupKeep.Ask.DAYS, ask(BackupKeep.NEVER, Choice(false, 7)))
        assertEquals(BackupKeep.Ask.NONE, ask(Choice(false, 7), Choice(false, 14)))
        assertEquals(BackupKeep.Ask.NONE, ask(BackupKeep.CONFIRMED, Choice(false, 7)))
        assertEquals(false to 0, BackupKeep.stored(Choice(false, -3)))
    }

    @Test fun marks() {
        assertEquals(listOf("size:p", "mg:p", "fid:p", "mrg:p"), BackupMarks.Drive.partKeys("p"))
        // The merged value is a positive size, a colon and a non-blank rest, and that rest may
        // itself hold colons. Anything else parses to null.
        assertEquals(1_024L to "ab:cd", BackupMarks.Drive.parseMerged(BackupMarks.Drive.mergedValue(1_024, "ab:cd")))
        for (bad in listOf(null, "1024", ":abc", "0:abc", "x:abc", "5: ")) assertNull(BackupMarks.Drive.parseMerged(bad))
        assertTrue(BackupMarks.Drive.isFileIdKey(BackupMarks.Drive.fileId("p")))
        assertEquals(listOf("sentGen:p", "name:p", "remoteSize:p"), BackupMarks.Nas.partKeys("p"))
        assertTrue(BackupMarks.Nas.isPartKey(BackupMarks.Nas.old("s")))
        assertFalse(BackupMarks.Nas.isPartKey("size:p"))
        // Once the new copy is uploaded, old keys not in the current set are removed and blank
        // ones are ignored. Before the upload the answer is null.
        assertEquals(setOf("a"), BackupMarks.oldToRemove(setOf("a", "b", " "), newUploaded = true, current = setOf("b")))
        assertNull(BackupMarks.oldToRemove(setOf("a"), newUploaded = false, current = emptySet()))
    }

    @Test fun status() {
        assertEquals(listOf(Net.OFFLINE, Net.WAIT_WIFI, Net.OK), listOf(false to false, true to false, true to true).map { BackupStatus.net(it.first, it.second) })
        assertEquals(Kind.RECONNECT, BackupStatus.of(true, true, 3, Net.OK, 1))
        assertEquals(Kind.ERROR, BackupStatus.of(false, true, 0, Net.OFFLINE, 0))
        // While items are pending, progress reflects the network. Zero pending with a non-zero
        // third count reports DONE even offline, and all zeros report EMPTY.
        assertEquals(
            listOf(Kind.WAIT_WIFI, Kind.WAIT_NETWORK, Kind.PENDING, Kind.DONE, Kind.EMPTY),
            listOf(BackupStatus.progress(2, Net.WAIT_WIFI, 0), BackupStatus.progress(2, Net.OFFLINE, 0), BackupStatus.progress(2, Net.OK, 0),
                BackupStatus.progress(0, Net.OFFLINE, 5), BackupStatus.progress(0, Net.OK, 0)),
        )
        assertTrue(BackupStatus.detailUnderError(Kind.ERROR, 0, 5))
        assertFalse(BackupStatus.detailUnderError(Kind.PENDING, 3, 5))
    }
}
