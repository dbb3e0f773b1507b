package com.valraro.relay.logic

/**
 * 저장된 메신저 선택과 현재 선택지 목록을 합쳐 실제로 쓸 선택 집합을 구한다.
 *
 * 저장된 선택 중 현재 선택지에 있는 것만 남기고, 마지막으로 본 집합(`known`)에 없던
 * 새 선택지는 자동으로 포함한다.
 */
object MessengerChoices {
    /** 나중에 추가된 메신저 — `known`이 없을 때 신규분으로 취급한다. */
    val ADDED_2026_10_07: Set<String> = setOf(
        "com.microsoft.teams",
        "com.discord",
        "com.instagram.android",
        "com.nhn.android.band",
    )

    /**
     * @param saved 저장된 선택(없으면 null — 전체 선택).
     * @param known 마지막으로 본 선택지 집합(없으면 null).
     * @param choices 현재 메신저 전체 집합.
     */
    fun effective(saved: Set<String>?, known: Set<String>?, choices: Collection<String>): Set<String> {
        if (saved == null) return choices.toSet() // 저장된 선택 없음: 전체
        // Without known, only the added set counts as new. Example: saved {a}, choices {a, b,
        // com.discord} gives {a, com.discord}.
        val seen = known ?: (choices.toSet() - ADDED_2026_10_07) // known 없음: 추가분 전의 전체 집합
        val selected = saved.filter { it in choices }.toSet() // 현재 선택지에 남아 있는 것만
        return selected + choices.filter { it !in seen } // 새 선택지는 자동 포함
    }
}
