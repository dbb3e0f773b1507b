/*
 * Drives the transcription state machine: next applies one event at a given time, action says what
 * to do at that time, and advance applies deadlines. The tests walk the full path, quota refusal,
 * retries with back-off, offline pauses, timeouts and the canonical request text.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.PlusTranscribeFlow.Action
import com.valraro.relay.logic.PlusTranscribeFlow.Event
import com.valraro.relay.logic.PlusTranscribeFlow.Reason
import com.valraro.relay.logic.PlusTranscribeFlow.State
import com.valraro.relay.logic.PlusTranscribeFlow.action
import com.valraro.relay.logic.PlusTranscribeFlow.advance
import com.valraro.relay.logic.PlusTranscribeFlow.next
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlusTranscribeFlowTest {
    private val ticket = PlusTranscribeFlow.Ticket("job", "secret", "https://upload", emptyMap(), 0)

    @Test fun runsRequestToResult() {
        var s = PlusTranscribeFlow.start(0)
        assertEquals(Action.Request, action(s, 0))
        s = next(s, Event.Reserved(ticket, summaryIncluded = true, quota = null), 10)
        assertEquals(Action.Upload, action(s, 10))
        s = next(next(s, Event.Uploaded, 20), Event.Accepted(pollAfterS = 3), 30)
        // Accepted at 30 with pollAfterS 3 waits until 3 030; a Pending answer there then waits a
        // further 5 000 ms.
        assertEquals(Action.Wait(3_030), action(s, 30))
        s = next(s, Event.Pending(), 3_030)
        assertEquals(Action.Wait(8_030), action(s, 3_030))
        s = next(s, Event.Fetched, 8_030)
        assertEquals(State.Done(ticket), s)
        assertTrue(PlusTranscribeFlow.terminal(s))
    }

    @Test fun quotaRefusalCarriesTheServersUsage() {
        val usage = AiTranscribeQuota.Usage("2026-12", cloudSeconds = 1_800)
        // A 402 fails as QUOTA with a refund and keeps the server's usage.
        assertEquals(State.Failed(Reason.QUOTA, refunded = true, quota = usage), next(PlusTranscribeFlow.start(0), Event.Http(402, quota = usage), 1))
    }

    @Test fun retriesBackOffAndTimeOut() {
        var s: State = PlusTranscribeFlow.start(0)
        s = next(s, Event.Http(503, retryAfterS = 120), 0)
        assertEquals(Action.Wait(120_000), action(s, 0))
        repeat(4) { s = next(s, Event.NetworkError, 200_000) }
        assertEquals(State.Failed(Reason.BUSY, refunded = true), s)
        // Offline time does not count against the deadline.
        val offline = next(PlusTranscribeFlow.start(0), Event.Offline, 1_000)
        val resumed = next(offline, Event.Online, 301_000) as State.Requesting
        // Offline from 1 000 to 301 000 moves the deadline later by those 300 000 ms.
        assertEquals(PlusTranscribeFlow.TIMEOUT_MS + 300_000, resumed.deadlineMs)
        // A commit that times out polls for the result instead of failing.
        val committing = State.Committing(ticket, 0, 0, 1_000)
        assertTrue(advance(committing, 1_000) is State.Waiting)
        // An upload window that closed at 5 fails at 9 with a refund, whereas a 410 while waiting
        // fails as GONE without one.
        assertEquals(State.Failed(Reason.UPLOAD_CLOSED, true), advance(State.Uploading(ticket.copy(uploadExpiresAtMs = 5), 0, 0, 1), 9))
        assertEquals(State.Failed(Reason.GONE, false), next(State.Waiting(ticket, 0, 0, 0, 9), Event.Http(410), 1))
        // Commit keeps answering 409 while each re-upload succeeds: BUSY after MAX_ATTEMPTS commits.
        var busy: State = State.Committing(ticket, 0, 0, PlusTranscribeFlow.TIMEOUT_MS)
        repeat(PlusTranscribeFlow.MAX_ATTEMPTS) { busy = next(next(busy, Event.Http(409), 100), Event.Uploaded, 100) }
        assertEquals(State.Failed(Reason.BUSY, refunded = true), busy)
        // Back-off is 2 000 for attempts 0 and 1, doubles to 32 000 by 5 and is capped at 60 000.
        assertEquals(listOf(2_000L, 2_000L, 32_000L, 60_000L), listOf(0, 1, 5, 6).map(PlusTranscribeFlow::backoffMs))
        assertEquals(listOf(5_000L, 10_000L, 30_000L, PlusTranscribeFlow.SLOW_POLL_MS), listOf(6, 7, 19, 60).map { PlusTranscribeFlow.pollDelayMs(it, null) })
    }

    @Test fun requestIdentity() {
        // The supplier maps each argument n to n - 1, and the resulting id must still pass
        // validId.
        assertTrue(PlusTranscribeFlow.validId(PlusTranscribeFlow.randomId(16) { it - 1 }))
        assertEquals(
            "tencia-plus/v1/transcribe\ni\n60\n1\naac\nn",
            PlusTranscribeFlow.requestCanonical("i", 60, true, "aac", "n"),
        )
        assertEquals(64, PlusTranscribeFlow.requestHash("i", 60, false, "aac", "n").length)
    }
}
