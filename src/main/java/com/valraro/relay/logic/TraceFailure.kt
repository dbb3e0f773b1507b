package com.valraro.relay.logic

/**
 * 실패 자취 문자열 — 형식에 맞는 값만 골라 한 줄로 만든다.
 */
object TraceFailure {
    // 소문자로 시작하는 짧은 태그만 허용한다.
    private val TAG = Regex("^[a-z][a-z0-9_-]{0,39}$")
    /**
     * Dots are not allowed, so a qualified name like java.io.IOException becomes "-".
     */
    private val CLASS = Regex("^[A-Za-z_\$][A-Za-z0-9_\$]{0,59}$")

    /**
     * [type] 은 클래스 이름 모양이어야 하고 아니면 "-" 로 쓴다. [reason] 은 태그 모양일 때만,
     * [cause] 는 클래스 이름 모양이고 [type] 과 다를 때만 붙인다.
     */
    fun format(
        type: String,
        reason: String? = null,
        http: Int? = null,
        cause: String? = null,
    ): String = buildString {
        append(type.takeIf { it.matches(CLASS) } ?: "-")
        // A reason that fails TAG is dropped, not replaced.
        reason?.takeIf { it.matches(TAG) }?.let { append(" reason=").append(it) }
        http?.let { append(" http=").append(it) }
        // A cause equal to type is left out so it is not repeated.
        cause?.takeIf { it.matches(CLASS) && it != type }?.let { append(" cause=").append(it) }
    }
}
