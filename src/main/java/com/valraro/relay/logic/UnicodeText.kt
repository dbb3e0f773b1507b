package com.valraro.relay.logic

/**
 * UTF-16 코드 단위와 표시되는 문자를 혼동하지 않기 위한 작은 경계 함수 모음이다.
 */
object UnicodeText {
    /**
     * 유효한 서로게이트 쌍을 중간에서 끊지 않고 최대 문자 수만 남긴다.
     * 음수 제한은 예외를 던진다.
     */
    fun take(value: String, maxCodePoints: Int): String {
        require(maxCodePoints >= 0) { "문자 수 제한이 올바르지 않습니다" }
        var index = 0
        var count = 0
        while (index < value.length && count < maxCodePoints) {
            val next = index + 1
            // A valid pair advances two units but counts as one. A lone surrogate counts as one.
            index = if (value[index].isHighSurrogate() &&
                next < value.length &&
                value[next].isLowSurrogate()
            ) {
                index + 2
            } else {
                next
            }
            count++
        }
        // Returns the same string when nothing is cut. "a😀b" with a limit of 2 gives "a😀", which
        // is three UTF-16 units.
        return if (index == value.length) value else value.substring(0, index)
    }

    /** 짝이 맞지 않는 서로게이트가 있으면 예외를 던진다. */
    fun requireValid(value: String) {
        var index = 0
        while (index < value.length) {
            val next = index + 1
            val unit = value[index]
            if (unit.isHighSurrogate()) {
                // A high surrogate as the last unit also fails.
                require(next < value.length && value[next].isLowSurrogate()) {
                    "올바르지 않은 유니코드 문자입니다"
                }
                index += 2
            } else {
                // A low surrogate reached here has no high surrogate before it.
                require(!unit.isLowSurrogate()) { "올바르지 않은 유니코드 문자입니다" }
                index = next
            }
        }
    }
}
