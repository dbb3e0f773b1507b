/*
 * Checks how the monthly transcription quota chooses between cloud and local work, how it reserves
 * and settles usage, and how it keys months by Seoul time.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.AiTranscribeQuota.Decision
import com.valraro.relay.logic.AiTranscribeQuota.Plan
import com.valraro.relay.logic.AiTranscribeQuota.Reason
import com.valraro.relay.logic.AiTranscribeQuota.Usage
import com.valraro.relay.logic.AiTranscribeQuota.Verdict
import org.junit.Assert.assertEquals
import org.junit.Test

class AiTranscribeQuotaTest {
    private val now = 1_767_225_600L // 2026-01-01 00:00 UTC, 09:00 in Seoul

    /**
     * Plan and time are fixed; only usage, length, the summary wish and connectivity vary.
     */
    private fun decide(usage: Usage, seconds: Long, summary: Boolean, connected: Boolean = true, local: Boolean = true) =
        AiTranscribeQuota.decide(Plan.FREE, usage, now, seconds, summary, connected, local)

    @Test fun decidesReservesAndSettles() {
        // The free plan gives 1,800 cloud seconds, so 1,500 used leaves 300.
        val used = Usage("2026-01", cloudSeconds = 1_500)
        // 600 seconds won't fit in the 300 left, so the call goes local with QUOTA as the reason.
        assertEquals(Verdict(Decision.LOCAL, Reason.QUOTA, 300, 30), decide(used, 600, false))
        // 300 seconds fit exactly, so cloud work with a summary is allowed.
        assertEquals(Verdict(Decision.CLOUD_FULL, Reason.NONE, 300, 30), decide(used, 300, true))
        assertEquals(Verdict(Decision.DENY, Reason.OFFLINE, 300, 30), decide(used, 10, false, connected = false, local = false))
        // With all 30 summaries used, the cloud still transcribes but gives no summary.
        assertEquals(Verdict(Decision.CLOUD_TRANSCRIBE, Reason.QUOTA, 1_800, 0), decide(Usage("2026-01", summaries = 30), 10, true))
        // A record from an earlier month charges nothing.
        assertEquals(1_800L, AiTranscribeQuota.remainingSeconds(Plan.FREE, Usage("2025-12", cloudSeconds = 1_800), now))
        val reserved = AiTranscribeQuota.reserve(used, now, 300, summary = true)
        assertEquals(Usage("2026-01", 1_500, 0, 300, 1), reserved)
        // Reserved seconds count as spent: 1,800 minus 1,500 minus 300 in flight leaves 0.
        assertEquals(0L, AiTranscribeQuota.remainingSeconds(Plan.FREE, reserved, now))
        assertEquals(Usage("2026-01", 1_800, 1, 0, 0), AiTranscribeQuota.settle(reserved, now, 300, summary = true, ok = true))
        // A failed job returns the usage exactly as it was before the reservation.
        assertEquals(used, AiTranscribeQuota.settle(reserved, now, 300, summary = true, ok = false))
        // A record from a past month settles into the current month, charging only the new
        // seconds.
        assertEquals(Usage("2026-01", cloudSeconds = 300), AiTranscribeQuota.settle(Usage("2025-12", inFlightSeconds = 300), now, 300, false, ok = true))
        // Negative used seconds count as none, so the plus plan keeps its full 18,000.
        assertEquals(18_000L, AiTranscribeQuota.remainingSeconds(Plan.PLUS, Usage("2026-01", cloudSeconds = -5), now))
    }

    @Test fun monthsRollOverAtSeoulMidnight() {
        // Nine hours before the UTC instant is Seoul midnight; that second belongs to the new
        // month, and the one before it to the old month.
        assertEquals("2026-01", AiTranscribeQuota.periodKey(now - 9 * 3_600))
        assertEquals("2025-12", AiTranscribeQuota.periodKey(now - 9 * 3_600 - 1))
        assertEquals("1970-01", AiTranscribeQuota.periodKey(0))
        // Instants before the epoch work too.
        assertEquals("1969-12", AiTranscribeQuota.periodKey(-9 * 3_600 - 1))
        assertEquals("2024-02", AiTranscribeQuota.periodKey(1_709_164_800 - 9 * 3_600)) // 2024-02-29 00:00 in Seoul
    }
}
