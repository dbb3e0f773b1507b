package com.valraro.relay.logic

/**
 * 글자 자동 축소/말줄임 정책.
 *
 * 안드로이드에 의존하지 않는 순수 로직이다. 뷰 적용은 같은 함수를 쓴다.
 */
object TextFitPolicy {

    /** 축소 단계 — 자연 크기부터 작은 쪽으로. */
    val SCALES: List<Float> = listOf(1.00f, 0.95f, 0.90f, 0.85f)

    /** 값 폭이 행 폭의 이 비율을 넘으면 값을 아래로 보낸다. */
    const val VALUE_BESIDE_MAX = 0.30f

    /**
     * 한 행의 핏 결과.
     * - `scale`: 글자 크기 배율.
     * - `lines`: 줄 수.
     * - `ellipsis`: 다 들어가지 않아 말줄임이 필요한지.
     */
    data class Fit(val scale: Float, val lines: Int, val ellipsis: Boolean = false)

    /** 자연 크기 한 줄. */
    val AS_IS: Fit = Fit(1.00f, 1)

    /**
     * 줄 수 먼저, 크기 그다음으로 고른다: 한 줄에서 모든 배율을 시도하고, 안 되면 두 줄, …
     * maxLines 까지. 끝내 안 맞으면 가장 작은 배율, maxLines 줄에 말줄임.
     *
     * [fits]: 주어진 배율과 줄 수로 들어가면 참.
     */
    fun pick(maxLines: Int, fits: (Float, Int) -> Boolean): Fit {
        /**
         * A maxLines of 0 or less is treated as one line.
         */
        val n = maxLines.coerceAtLeast(1)
        /**
         * Line count wins over scale: one line at 0.85 beats two lines at 1.00. fits is called at
         * most 4×n times.
         */
        for (lines in 1..n) for (s in SCALES) if (fits(s, lines)) return Fit(s, lines)
        /**
         * Reached only when no scale fits at any line count.
         */
        return Fit(SCALES.last(), n, ellipsis = true)
    }

    /**
     * 여러 줄이 같은 크기를 쓰도록 맞춘다 — 가장 작은 `scale`, 가장 많은 `lines`.
     * 말줄임 여부는 본인 것을 유지한다. 빈 입력이면 본인과 같은 값이다.
     */
    fun shared(own: Fit, others: Collection<Fit>): Fit {
        // Own (0.95, 1) with others (1.00, 2) and (0.90, 1) gives (0.90, 2), keeping own.ellipsis.
        var scale = own.scale
        for (o in others) scale = minOf(scale, o.scale)
        var lines = own.lines
        for (o in others) lines = maxOf(lines, o.lines)
        return Fit(scale, lines, own.ellipsis)
    }

    /** 앞 공백을 뺀 첫 글자가 한글·한자·히라가나·가타카나인지. */
    fun tightUnit(unit: String): Boolean {
        // Only the first code point decides. codePointAt reads a surrogate pair as one character.
        val u = unit.trimStart()
        if (u.isEmpty()) return false
        return when (Character.UnicodeScript.of(u.codePointAt(0))) {
            Character.UnicodeScript.HANGUL,
            Character.UnicodeScript.HAN,
            Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA,
            -> true
            else -> false
        }
    }

    /**
     * 액션 줄을 아래로 보내야 하는지. [besideLines] = 옆에 둘 때 차지하는 줄 수,
     * [fullLines] = 전체 폭에 둘 때 차지하는 줄 수.
     */
    fun actionBelow(besideLines: Float, fullLines: Float, maxBeside: Int, keepOneLine: Boolean = false): Boolean =
        besideLines > maxBeside + 0.5f || besideLines - fullLines > 1.5f ||
            (keepOneLine && fullLines < 1.5f && besideLines > 1.5f)

    /** 값 폭이 행 폭의 [VALUE_BESIDE_MAX] 비율을 넘는지. 0 이하 행 폭이면 거짓. */
    fun valueBelow(valueWidth: Int, rowWidth: Int): Boolean =
        rowWidth > 0 && valueWidth > rowWidth * VALUE_BESIDE_MAX
}
