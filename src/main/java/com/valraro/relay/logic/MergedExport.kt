package com.valraro.relay.logic

import kotlin.math.abs

/**
 * 통화 녹음 내보내기(전체 합본·공유)의 결정 순수 로직. 기기/IO 접근 없이 입력만 본다.
 */
object MergedExport {

    /** 전체 합본 내보내기의 결정. */
    enum class Plan {
        /** 합본을 만들고 파트도 함께 내보낸다. */
        MERGED,
        /** 합본을 시도하지 않는다 — 파트 원본 그대로만 내보낸다. */
        PARTS,
        /** 통화가 아직 진행 중이라 이번에는 합본을 시도하지 않는다. */
        WAIT,
    }

    /** 합본 산출물의 확장자. */
    const val EXTENSION = "m4a"

    /** 산출물 길이 검증 허용 오차 = [TOLERANCE_BASE_MS] + [TOLERANCE_PER_PART_MS] × 파트 수(ms). */
    const val TOLERANCE_BASE_MS = 750L

    /** See [TOLERANCE_BASE_MS]. */
    const val TOLERANCE_PER_PART_MS = 250L

    /**
     * 합본 여부 결정.
     *
     * @param total 전체 파트 수.
     * @param complete 사용 가능한 파트 수.
     * @param sent 이미 보낸 파트 수 — 0보다 크면 합본 안 함.
     * @param live 통화가 아직 진행 중이면 true — 이때는 [Plan.WAIT].
     * @param extensions 사용 가능한 파트들의 확장자 목록 — 모두 [EXTENSION]이어야 합본한다.
     */
    fun plan(
        total: Int,
        complete: Int,
        sent: Int,
        live: Boolean,
        extensions: List<String>,
    ): Plan {
        // Checked before live, so with no usable parts the result is PARTS, never WAIT.
        if (complete <= 0) return Plan.PARTS
        // Checked before the part counts, so a live single-part call still gets WAIT.
        if (live) return Plan.WAIT
        if (total <= 1 || complete <= 1) return Plan.PARTS
        if (sent > 0) return Plan.PARTS
        if (complete < total) return Plan.PARTS
        // There must be exactly one extension per usable part, otherwise the result is PARTS.
        if (extensions.size != complete) return Plan.PARTS
        return if (extensions.all { it.equals(EXTENSION, ignoreCase = true) }) Plan.MERGED else Plan.PARTS
    }

    /** 공유할 결정 = [plan] 결과에서 [Plan.WAIT]만 [Plan.PARTS]로 바꾼다. */
    fun forShare(plan: Plan): Plan = if (plan == Plan.WAIT) Plan.PARTS else plan

    /** 산출물 길이 검증 — 기대치와 실제 길이 차이가 [TOLERANCE_BASE_MS]+[TOLERANCE_PER_PART_MS]×[parts] 안이어야 한다. */
    fun durationOk(expectedMs: Long, actualMs: Long, parts: Int): Boolean {
        if (expectedMs <= 0L || actualMs <= 0L) return false
        // Example: 4 parts gives 750 + 4 × 250 = 1750 ms. Zero or negative part counts are treated
        // as 1, giving 1000 ms.
        val tolerance = TOLERANCE_BASE_MS + TOLERANCE_PER_PART_MS * parts.coerceAtLeast(1)
        return abs(actualMs - expectedMs) <= tolerance
    }

    /** 합본을 만들 용량 여유가 있는가 — (가용 − 파트 크기 − 파트 크기/20) > [reserveBytes]여야 OK. */
    fun hasRoom(usableBytes: Long, partsBytes: Long, reserveBytes: Long): Boolean {
        if (partsBytes <= 0L) return false
        // The merge needs about 5% extra beyond the parts. Example: usable 1_000, parts 400 gives
        // 1_000 - 400 - 20 = 580, which must be strictly greater than reserveBytes.
        return usableBytes - partsBytes - partsBytes / 20 > reserveBytes
    }
}
