package com.valraro.relay.logic

import kotlin.math.abs

/**
 * 여러 조각으로 나뉜 한 통의 시각 계산.
 *
 * 조각마다 시작 오프셋과 길이를 두고, 전체 기준의 시각과 조각 안의 시각을 서로 옮긴다.
 */
object PartCollapse {

    /** 조각별 표시 시각을 조각 오프셋만큼 밀어 전체 기준으로 모으고, 정렬해 앞에서 [max]개만 남긴다. */
    fun marks(parts: List<Pair<Long, List<Long>>>, max: Int): List<Long> {
        if (max <= 0) return emptyList()
        // Example: parts (0, [500]) and (2000, [100]) give [500, 2100]. A non-positive max returns
        // early because take throws on a negative count.
        return parts.flatMap { (offset, marks) -> marks.map { it + offset } }.sorted().take(max)
    }

    /**
     * 전체 기준 시각을 조각마다 나눈다.
     *
     * 각 시각은 오프셋이 그 시각 이하인 마지막 조각에 들어가고, 조각 안의 시각은 0..길이로 자른다.
     * 한 조각에 [maxPerPart]개를 넘으면 버린다.
     */
    fun distribute(
        absolute: List<Long>,
        offsets: List<Long>,
        durations: List<Long>,
        maxPerPart: Int,
    ): List<List<Long>> {
        require(offsets.size == durations.size)
        if (offsets.isEmpty()) return emptyList()
        val out = List(offsets.size) { mutableListOf<Long>() }
        // Sorting first means the per-part cap keeps the earliest times.
        for (t in absolute.sorted()) {
            // Times before the first offset make indexOfLast return -1, so they fall into part 0
            // at local 0.
            val k = offsets.indexOfLast { it <= t }.coerceAtLeast(0)
            // Example: offsets [0, 2000], durations [2000, 1500], t 4000 gives part 1, local 2000,
            // clamped to 1500.
            val local = (t - offsets[k]).coerceIn(0L, durations[k].coerceAtLeast(0L))
            // A non-positive maxPerPart drops every time.
            if (out[k].size < maxPerPart) out[k].add(local)
        }
        return out
    }

    /** 총 재생 길이: (오프셋 + 길이)의 최댓값. 조각이 없으면 0. */
    fun durationMs(parts: List<Pair<Long, Long>>): Long =
        parts.maxOfOrNull { (it.first + it.second).coerceAtLeast(0L) } ?: 0L

    /** 파일 길이와 기록된 길이가 둘 다 양수이고 허용 오차 안에서 같은가. */
    fun matches(fileMs: Long, ledgerMs: Long, toleranceMs: Long = 3_000L): Boolean =
        fileMs > 0L && ledgerMs > 0L && abs(fileMs - ledgerMs) <= toleranceMs

    /** 조각이 하나 늘 때마다 허용 오차를 500ms씩 넓힌다. */
    fun matchesParts(totalMs: Long, ledgerMs: Long, parts: Int): Boolean =
        matches(totalMs, ledgerMs, (parts - 1).coerceAtLeast(0) * 500L + 3_000L)

    /** 조각 길이들로 각 조각의 시작 오프셋을 만든다. 음수 길이는 0으로 센다. */
    fun offsets(durationsMs: List<Long>): List<Long> {
        var acc = 0L
        // Example: durations [1000, -5, 2000] give offsets [0, 1000, 1000].
        return durationsMs.map { d ->
            val start = acc
            acc += d.coerceAtLeast(0L)
            start
        }
    }

    /** 조각 길이의 합. 음수 길이는 0으로 센다. */
    fun totalMs(durationsMs: List<Long>): Long = durationsMs.sumOf { it.coerceAtLeast(0L) }
}
