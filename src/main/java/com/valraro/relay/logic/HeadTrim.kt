package com.valraro.relay.logic

/**
 * 녹음 머리에서 연결 전 구간을 잘라 낼 길이를 잰다.
 */
object HeadTrim {

    /** 연결 시각 앞에 남겨 두는 길이. */
    const val KEEP_MS = 1_500L

    /** 잘라 낼 길이가 이보다 짧으면 자르지 않는다. */
    const val MIN_MS = 2_500L

    /** 잘라 낼 길이의 상한. */
    const val MAX_MS = 120_000L

    /** @return 잘라 낼 머리 길이. 시각이 없거나 순서가 어긋나면 0. */
    fun headMs(startedAt: Long, connectedAt: Long): Long {
        if (startedAt <= 0L || connectedAt <= 0L || connectedAt <= startedAt) return 0L
        // Started 1000 and connected 6000 gives 5000 - 1500 = 3500 to trim; connected 4500 gives
        // 2000, which is below MIN_MS.
        val trim = (connectedAt - startedAt) - KEEP_MS
        // A short trim becomes 0 rather than being raised to MIN_MS; a long one is capped at
        // MAX_MS.
        return if (trim < MIN_MS) 0L else trim.coerceAtMost(MAX_MS)
    }

    /** 연 시각과 받은 시각 사이로 잰다. */
    fun ownHeadMs(openedElapsed: Long, answeredElapsed: Long): Long =
        headMs(openedElapsed, answeredElapsed)

    /**
     * 조각의 처음이 캡처 시작일 때만 잰다.
     * elapsed 쌍이 모두 있으면 그것을, 아니면 벽시계 쌍을 쓴다.
     */
    fun helperHeadMs(
        captureStartElapsed: Long, answeredElapsed: Long,
        captureStartWall: Long, answeredWall: Long,
        firstIsCaptureStart: Boolean = true,
    ): Long {
        if (!firstIsCaptureStart) return 0L
        // Pairs are never mixed: if either elapsed value is missing, the wall-clock pair is used.
        return if (captureStartElapsed > 0L && answeredElapsed > 0L)
            headMs(captureStartElapsed, answeredElapsed)
        else
            headMs(captureStartWall, answeredWall)
    }
}
