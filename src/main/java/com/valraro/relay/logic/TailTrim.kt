package com.valraro.relay.logic

/**
 * 녹음 꼬리 자르기 수치.
 *
 * 끝 신호는 실제 통화 종료보다 늦게 올 수 있어, 저장된 파일 끝에 통화와 상관없는 구간이
 * 붙는다. 이 계산으로 잘라 낼 꼬리 길이를 정한다. 시작 쪽은 건드리지 않는다.
 */
object TailTrim {
    /** 끝 신호가 안정된 경우 신호 시각에서 앞당기는 양. */
    const val SIGNAL_SETTLE_MS = 300L

    /** 자르고 나서도 남겨 두는 꼬리. */
    const val KEEP_MS = 500L

    /** 이보다 짧은 꼬리는 자르지 않는다. */
    const val MIN_MS = 500L

    /** 이보다 긴 꼬리는 자르지 않는다. */
    const val MAX_MS = 15_000L

    /** 자른 뒤 파일에 최소한 남아야 하는 길이. */
    const val MIN_LEFT_MS = 1_000L

    /**
     * 끝 신호의 기준 시각.
     *
     * [sentAt] 이 있으면 그것을 쓰고, [settled] 면 [SIGNAL_SETTLE_MS] 만큼 앞당긴다(최소 1).
     * [sentAt] 이 없으면 받은 시각을 쓴다.
     */
    fun signalEndAt(sentAt: Long, receivedAt: Long, settled: Boolean): Long =
        if (sentAt > 0) {
            // The floor of 1 keeps the result positive. endedAt treats a value of 0 or less as no
            // signal.
            if (settled) (sentAt - SIGNAL_SETTLE_MS).coerceAtLeast(1) else sentAt
        } else {
            // sentAt 이 없으면 받은 시각을 그대로 기준으로 쓴다.
            receivedAt.coerceAtLeast(0L)
        }

    /**
     * 통화의 실제 종료 시각 — 끝 신호와 마지막 통화 중 시각 중 늦은 쪽.
     * 끝 신호가 없으면 0(자르지 않는다)이다.
     */
    fun endedAt(endSignalAt: Long, lastInCallAt: Long): Long =
        if (endSignalAt <= 0L) 0L else maxOf(endSignalAt, lastInCallAt)

    /** 파일 길이가 통화 구간과 오차(구간의 1% + 1.5초) 안에서 맞는지. */
    fun lengthMatches(fileMs: Long, spanMs: Long): Boolean =
        fileMs > 0 && spanMs > 0 && Math.abs(fileMs - spanMs) <= spanMs / 100 + 1500

    /** 잘라 낼 꼬리 길이 — 0이면 안 자른다. 너무 짧거나 길거나, 시각이 맞지 않거나, 파일 길이를 모를 때. */
    fun tailMs(startedAt: Long, stoppedAt: Long, endedAt: Long, fileMs: Long): Long =
        when {
            // A tail is kept only when started < ended < stopped. Example: ended 61000, stopped
            // 64500 gives 64500-61000-500 = 3000, which is within 500..15000. With fileMs 63500,
            // 60500 is left, so the result is 3000.
            startedAt <= 0 || endedAt <= startedAt || stoppedAt <= endedAt || fileMs <= 0 -> 0L
            else -> (stoppedAt - endedAt - KEEP_MS).takeIf { it in MIN_MS..MAX_MS }
                ?.let { if (fileMs - it < MIN_LEFT_MS) 0L else it } ?: 0L
        }
}
