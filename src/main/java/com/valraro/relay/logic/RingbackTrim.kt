package com.valraro.relay.logic

/**
 * Head of a recording before the far end answered (ringback). The trim is off; headMs does not
 * read ON.
 */
object RingbackTrim {
    const val ON = false

    /** Head length from capture start to answer; 0 when either timestamp is missing. */
    fun headMs(captureStartElapsed: Long, answeredElapsed: Long, firstIsCaptureStart: Boolean = true): Long {
        // Timestamps of zero or below count as missing, so no head length is computed from them.
        if (captureStartElapsed <= 0 || answeredElapsed <= 0) return 0L
        return HeadTrim.helperHeadMs(
            captureStartElapsed, answeredElapsed, 0L, 0L, firstIsCaptureStart
        )
    }
}
