package com.valraro.relay.logic

import java.security.MessageDigest

/**
 * PIN 잠금: 해시, 입력 검사, 오답 대기, 재잠금 판단.
 */
object PinLock {

    /** PIN의 최소 자릿수. */
    const val MIN_DIGITS = 4

    /** 연속 오답 허용 횟수. 이를 넘기면 일정 시간 입력을 막는다. */
    const val FREE_TRIES = 5

    /** 마지막 잠금 해제 뒤 이 시간 안쪽이면 PIN을 다시 묻지 않는다. */
    const val GRACE_MS = 10_000L

    /** PIN 문자열의 SHA-256 hex. 순수 함수. */
    fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** 입력값이 PIN으로 쓸 만한가. 4자리 이상의 숫자. */
    fun usable(pin: String): Boolean =
        pin.length >= MIN_DIGITS && pin.all { it in '0'..'9' }

    /** 숫자만 남기고, 모든 숫자를 ASCII 숫자로 바꾼다. */
    fun digits(raw: String): String = buildString {
        // Unicode decimal digits, such as full-width ones, become ASCII, so the same PIN hashes
        // the same from any keyboard.
        for (c in raw) c.digitToIntOrNull()?.let { append('0' + it) }
    }

    /**
     * 연속 오답 [fails]회 뒤에 걸어야 할 막힘(ms).
     *
     * [FREE_TRIES]회 전에는 막지 않고, 그 뒤로는 30초부터 두 배씩 늘려 15분에서 멈춘다.
     */
    fun waitAfter(fails: Int): Long {
        // Fails 0 through 4 cost nothing.
        if (fails < FREE_TRIES) return 0L
        // Fails 5 wait 30s, 6 wait 60s, and 10 would wait 960s, capped to 900s. Capping the shift
        // at 10 keeps it well under the 64 bits shl uses.
        return minOf(30_000L shl minOf(fails - FREE_TRIES, 10), 15 * 60_000L)
    }

    /** 입력된 PIN이 저장된 해시와 같은가. 해시가 비어 있으면 항상 거짓. */
    fun matches(storedHash: String, pin: String): Boolean =
        storedHash.isNotEmpty() && storedHash == hash(pin)

    /**
     * 화면이 다시 전면에 왔을 때 PIN을 다시 받아야 하는가.
     *
     * @param storedHash 저장된 PIN 해시. 비어 있으면 안 건다 (사용 안 함).
     * @param lastUnlockedAt 마지막으로 PIN을 통과시킨 시각. 0 이하이면 항상 잠근다.
     */
    fun shouldLock(storedHash: String, lastUnlockedAt: Long, now: Long, graceMs: Long = GRACE_MS): Boolean {
        // An empty hash means no PIN is set.
        if (storedHash.isEmpty()) return false
        if (lastUnlockedAt <= 0L) return true
        // An elapsed time of exactly graceMs already locks.
        return now - lastUnlockedAt >= graceMs
    }
}
