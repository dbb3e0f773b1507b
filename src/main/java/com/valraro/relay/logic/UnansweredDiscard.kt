package com.valraro.relay.logic

/**
 * 자동 녹음에서 무응답 발신 통화를 저장 대신 폐기할지 판단한다.
 */
object UnansweredDiscard {
    /** 기본 비활성. */
    const val ON: Boolean = false

    /** 구간 길이에 허용하는 여유. */
    const val SPAN_SLACK_MS = 5_000L

    /**
     * 무응답 상태의 자동 발신 녹음이고, 아직 폐기되지 않았으며, 구간이 0~95초 안일 때 참.
     */
    fun wouldDiscard(
        state: String,
        automatic: Boolean,
        outgoing: Boolean,
        alreadyDiscarded: Boolean,
        spanMs: Long,
    ): Boolean =
        state == "unanswered" && automatic && outgoing && !alreadyDiscarded &&
            spanMs in 0L..95_000L

    /** [on] 일 때만 [wouldDiscard] 를 따른다. */
    fun discards(
        on: Boolean,
        state: String,
        automatic: Boolean,
        outgoing: Boolean,
        alreadyDiscarded: Boolean,
        spanMs: Long,
    ): Boolean =
        on && wouldDiscard(state, automatic, outgoing, alreadyDiscarded, spanMs)
}
