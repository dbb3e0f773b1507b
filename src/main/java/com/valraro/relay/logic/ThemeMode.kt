package com.valraro.relay.logic

/**
 * 앱 색 테마 — 시스템 설정을 따르거나, 앱 안에서 밝게/어둡게를 고른다.
 * 문자열로 저장하고, 야간 모드 값 변환은 여기서만 한다 ([appNightMode]).
 */
object ThemeMode {

    const val AUTO = "auto"
    const val LIGHT = "light"
    const val DARK = "dark"

    val MODES: List<String> = listOf(AUTO, LIGHT, DARK)

    /** 알려진 값이 아니면 [AUTO]. */
    fun of(value: String?): String {
        // Case and surrounding spaces are ignored, so " Dark " gives dark.
        val v = value?.trim()?.lowercase()
        // The !! cannot throw because null is never in MODES.
        return if (v in MODES) v!! else AUTO
    }

    /** 야간 모드 값 — light 는 1, dark 는 2, 그 밖은 0. */
    fun appNightMode(mode: String): Int = when (of(mode)) {
        LIGHT -> 1
        DARK -> 2
        else -> 0
    }
}
