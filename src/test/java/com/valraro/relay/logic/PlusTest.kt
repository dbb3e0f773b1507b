/*
 * Covers the paid-tier logic: PKCE verifier and challenge, the audio upload contract, the
 * fail-closed entitlement state and renewal reminders, transcript formatting, store links and the
 * self-update checks. Times are whole days of DAY_MS, and failures are read as the Rejection
 * inside a VerificationException.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.PlusEntitlement.Plan
import com.valraro.relay.logic.PlusEntitlement.ServerVerdict
import com.valraro.relay.logic.PlusEntitlement.State
import com.valraro.relay.logic.PlusEntitlement.Status
import com.valraro.relay.logic.PlusTranscript.Segment
import com.valraro.relay.logic.PlusTranscript.Speaker
import com.valraro.relay.logic.UpdatePolicy.Rejection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.security.SecureRandom

class PlusTest {
    private val day = PlusEntitlement.DAY_MS

    @Test fun pkce() {
        // RFC 7636 appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", Pkce.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        val verifier = Pkce.verifier(SecureRandom(), 43)
        assertTrue(verifier.matches(Regex("[A-Za-z0-9._~-]{43}")))
        // Verifiers use only unreserved characters, and 43 is the shortest length accepted; 42
        // throws.
        assertTrue(runCatching { Pkce.verifier(length = 42) }.isFailure)
    }

    @Test fun plusAudioContract() {
        // format trims and lowercases, accepts repeats of one format, and gives null for mixed,
        // unknown or empty lists.
        assertEquals(listOf("amr", "m4a", null, null, null), listOf(listOf(" AMR "), listOf("m4a", "M4A"), listOf("m4a", "amr"), listOf("wav"), emptyList()).map(PlusAudio::format))
        // Milliseconds round up to whole seconds, 1 001 to 2, while 0 and anything past 14 400 s
        // give null.
        assertEquals(listOf(null, 1, 1, 2, 14_400, null), listOf(0L, 1L, 1_000L, 1_001L, 14_400_000L, 14_400_001L).map(PlusAudio::declaredSeconds))
        assertTrue(PlusAudio.fitsUpload(1_960_000, 60))
        assertFalse(PlusAudio.fitsUpload(1_960_001, 60))
        assertFalse(PlusAudio.fitsUpload(0, 60))
        // Header names are trimmed, Content-Type becomes the content type, Content-Length and Host
        // are dropped, and the rest pass through.
        assertEquals(PlusAudio.UploadHeaders("audio/mp4", listOf("x-goog-meta" to "1")),
            PlusAudio.uploadHeaders(mapOf("Content-Type " to "audio/mp4", "Content-Length" to "5", "Host" to "h", "x-goog-meta" to "1")))
    }

    @Test fun entitlementIsFailClosed() {
        val now = 100 * day
        val active = ServerVerdict(Plan.YEARLY, Status.ACTIVE, now + 30 * day, now - day)
        assertEquals(State.PLUS, PlusEntitlement.state(active, false, now, online = true))
        // A verdict received 7 days ago is stale and yields CHECKING; one stamped even 1 ms after
        // now yields FREE.
        assertEquals(State.CHECKING, PlusEntitlement.state(active.copy(receivedAtMs = now - 7 * day), false, now, true))
        // With the period already ended, offline gives CHECKING, while online with a day-old
        // verdict still gives PLUS.
        assertEquals(State.CHECKING, PlusEntitlement.state(active.copy(periodEndMs = now - 7 * day), false, now, online = false))
        assertEquals(State.PLUS, PlusEntitlement.state(active.copy(periodEndMs = now - 7 * day), false, now, online = true))
        assertEquals(State.FREE, PlusEntitlement.state(active.copy(receivedAtMs = now + 1), false, now, true))
        assertEquals(State.PENDING, PlusEntitlement.state(active.copy(status = Status.ON_HOLD), true, now, true))
        // A cancelled plan whose period ends exactly now is FREE, so the end is exclusive.
        assertEquals(State.FREE, PlusEntitlement.state(active.copy(status = Status.CANCELED_BUT_ACTIVE_UNTIL, periodEndMs = now), false, now, true))
        assertEquals(State.PLUS_BILLING_ISSUE, PlusEntitlement.state(active.copy(status = Status.IN_GRACE), true, now, true))
        assertEquals(AiTranscribeQuota.Plan.PLUS, PlusEntitlement.quotaPlan(State.PLUS_BILLING_ISSUE))
        assertFalse(PlusEntitlement.offersPlus(State.CHECKING))
        // An active verdict with a zero period end, an unknown plan and a differently cased status
        // are refused; an expired status may omit the plan and becomes MONTHLY.
        assertNull(PlusEntitlement.verdictFromServer("yearly", "active", 0, 1))
        assertNull(PlusEntitlement.verdictFromServer("weekly", "in_grace", 5, 1))
        assertNull(PlusEntitlement.verdictFromServer("yearly", "Active", 5, 1))
        assertEquals(ServerVerdict(Plan.MONTHLY, Status.EXPIRED, 0, 1), PlusEntitlement.verdictFromServer(null, "expired", 0, 1))
        // 29 000 000 000 over 1 000 000 and 12 months is 2 416.666…, rounded to 2416.67; a
        // negative scale acts as 0, giving 2417.
        assertEquals(BigDecimal("2416.67"), PlusEntitlement.perMonthAmount(29_000_000_000, 2))
        assertEquals(BigDecimal("2417"), PlusEntitlement.perMonthAmount(29_000_000_000, -3))
    }

    @Test fun renewalReminders() {
        val now = 20 * day
        val v = ServerVerdict(Plan.YEARLY, Status.ACTIVE, 26 * day, now - day)
        assertTrue(PlusEntitlement.renewalReminderDue(v, now, enabled = true))
        // With the end 6 days ahead a reminder is due, but not when already reminded for that end,
        // with 8 days left, on a monthly plan, or on a 7-day-old verdict.
        assertFalse(PlusEntitlement.renewalReminderDue(v, now, enabled = true, remindedForMs = 26 * day))
        assertFalse(PlusEntitlement.renewalReminderDue(v.copy(periodEndMs = 28 * day), now, enabled = true))
        assertFalse(PlusEntitlement.renewalReminderDue(v.copy(plan = Plan.MONTHLY), now, enabled = true))
        assertFalse(PlusEntitlement.renewalReminderDue(v.copy(receivedAtMs = now - 7 * day), now, enabled = true))
        // The check falls 7 days before a 30-day end, day 23; once reminded for that end it moves
        // to day 31, and notBefore pushes it to day 24.
        assertEquals(23 * day, PlusEntitlement.renewalCheckAt(v.copy(periodEndMs = 30 * day), now, true, 0))
        assertEquals(31 * day, PlusEntitlement.renewalCheckAt(v.copy(periodEndMs = 30 * day), 25 * day, true, 30 * day))
        assertEquals(24 * day, PlusEntitlement.renewalCheckAt(v.copy(periodEndMs = 30 * day), now, true, 0, notBefore = 24 * day))
        assertNull(PlusEntitlement.renewalCheckAt(v.copy(status = Status.IN_GRACE), now, true, 0))
    }

    @Test fun transcript() {
        assertEquals(listOf(Speaker.ME, Speaker.OTHER, null), listOf(" Caller_Me", "remote", "bot").map(PlusTranscript::speakerOf))
        assertEquals(Speaker.OTHER, PlusTranscript.speakerOf(PlusTranscript.speakerWire(Speaker.OTHER)))
        // clock drops fractions, so 59.99 s is 0:59, shows hours past 59 minutes, and prints NaN
        // as 0:00.
        assertEquals(listOf("1:02:05", "0:59", "0:00"), listOf(3_725.9, 59.99, Double.NaN).map(PlusTranscript::clock))
        val r = PlusTranscript.Result("ko", 70.0, " whole ", listOf(Segment(1.0, 2.0, "hi ", Speaker.ME), Segment(2.0, 3.0, " "), Segment(65.0, 66.0, "yes")),
            null, listOf("call back"), listOf("fact"), PlusTranscript.SUMMARY_QUOTA, 0)
        // Blank segments are skipped, text is trimmed, and only segments with a speaker get a
        // label; with no segments the trimmed whole text stands in.
        assertEquals("0:01 Me: hi\n1:05 yes", PlusTranscript.plainText(r, "Me", "Them"))
        assertEquals("whole", PlusTranscript.plainText(r.copy(segments = emptyList()), "Me", "Them"))
        assertEquals(PlusTranscript.SummaryNote.QUOTA, PlusTranscript.summaryNote(r))
        assertEquals(PlusTranscript.SummaryNote.NONE, PlusTranscript.summaryNote(r.copy(summary = "s")))
        assertEquals(" whole  call back fact", PlusTranscript.searchText(r))
        assertEquals(setOf(0), PlusTranscript.toggleTodo(r, 0, true).todosDone)
        assertEquals(r, PlusTranscript.toggleTodo(r, 1, true))
        assertEquals(setOf(1), PlusTranscript.cleanDone(listOf(-1, 1, 3), 3))
        assertTrue(r.hasSpeakers)
    }

    @Test fun storeLinkAndUpdates() {
        // The referrer value is percent-encoded, so its '=' becomes %3D; a package without a dot
        // or a source with a space throws.
        assertEquals("https://play.google.com/store/apps/details?id=com.valraro.relay&referrer=utm_source%3Din_app_share", StoreLink.web("com.valraro.relay", StoreLink.SHARE_SOURCE))
        assertEquals("market://details?id=com.valraro.relay", StoreLink.market("com.valraro.relay"))
        assertTrue(runCatching { StoreLink.web("app") }.isFailure)
        assertTrue(runCatching { StoreLink.web("a.b", "x y") }.isFailure)
        val apk = "apk bytes".toByteArray()
        val sha = UpdatePolicy.run { java.security.MessageDigest.getInstance("SHA-256").digest(apk).toHex() }
        val fields = mapOf("code" to "12", "name" to "1.2", "size" to "${apk.size}", "sha256" to sha.uppercase(), "signer_sha256" to "b".repeat(64))
        val release = UpdatePolicy.release(fields)!!
        assertNull(UpdatePolicy.release(fields - "signer_sha256"))
        assertEquals(UpdatePolicy.Result.UpToDate(12), UpdatePolicy.classify(release, 12))
        // Installed code 11 below 12 marks the release available; the saved map restores to an
        // equal state, but not without "size".
        val state = UpdatePolicy.afterCheck(UpdatePolicy.State(), UpdatePolicy.classify(release, 11), 1_000)
        assertEquals(state, UpdatePolicy.restore(UpdatePolicy.save(state)))
        assertNull(UpdatePolicy.restore(UpdatePolicy.save(state) - "size"))
        assertEquals(release, UpdatePolicy.visibleRelease(state, 11))
        // A check waits an hour after a success, opening the app cuts that to 60 s, a failure
        // allows a retry 60 s later, and a clock before the last check forces one.
        assertFalse(UpdatePolicy.shouldCheck(state, 1_000 + 3_599_999))
        assertTrue(UpdatePolicy.shouldCheck(state, 61_000, opened = true))
        assertTrue(UpdatePolicy.shouldCheck(UpdatePolicy.afterCheck(state, UpdatePolicy.Result.Failed("x"), 2_000), 62_000))
        assertTrue(UpdatePolicy.shouldCheck(state, 999))
        assertNull(UpdatePolicy.checkedAgo(state, 999))
        val out = ByteArrayOutputStream()
        UpdatePolicy.copyVerified(ByteArrayInputStream(apk), out, release)
        assertEquals(apk.toList(), out.toByteArray().toList())
        // Runs the block and reads the Rejection from the VerificationException it throws; any
        // other outcome makes the cast throw.
        fun rejected(block: () -> Unit) = runCatching(block).exceptionOrNull().let { (it as UpdatePolicy.VerificationException).reason }
        assertEquals(Rejection.HASH, rejected { UpdatePolicy.copyVerified(ByteArrayInputStream(apk), ByteArrayOutputStream(), release.copy(sha256 = "c".repeat(64))) })
        assertEquals(Rejection.SIZE, rejected { UpdatePolicy.copyVerified(ByteArrayInputStream(apk + 1), ByteArrayOutputStream(), release) })
        assertEquals(Rejection.CANCELLED, rejected { UpdatePolicy.copyVerified(ByteArrayInputStream(apk), ByteArrayOutputStream(), release) { false } })
        val installed = UpdatePolicy.ApkIdentity("p", 11, "1.1", setOf("b".repeat(64)), false)
        // The new package must match the release's code and name, must not be debuggable, and must
        // carry exactly the installed signer set.
        UpdatePolicy.verifyIdentity(release, installed.copy(code = 12, name = "1.2"), installed)
        assertEquals(Rejection.IDENTITY, rejected { UpdatePolicy.verifyIdentity(release, installed.copy(code = 12, name = "1.3"), installed) })
        assertEquals(Rejection.DEBUGGABLE, rejected { UpdatePolicy.verifyIdentity(release, installed.copy(code = 12, name = "1.2", debuggable = true), installed) })
        assertEquals(Rejection.SIGNER, rejected { UpdatePolicy.verifyIdentity(release, installed.copy(code = 12, name = "1.2", signers = setOf("b".repeat(64), "c")), installed) })
    }
}
