package com.valraro.relay.logic

/**
 * PIN 잠금의 세션 상태.
 *
 * 전면에 있는 화면 수를 세고, 모두 내려간 시각을 기억한다. 화면이 0에서 다시 뜰 때
 * 내려가 있던 시간이 [graceMs] 이상이면 다시 잠근다.
 */
class PinSession(private val graceMs: Long = PinLock.GRACE_MS) {

    private var unlocked = false
    private var backgroundAt = 0L
    private var started = 0   // 지금 전면에 있는 화면 수

    /** PIN 검문을 통과했을 때. */
    fun unlock() {
        unlocked = true
    }

    /** 다시 잠근다. */
    fun reset() {
        unlocked = false
    }

    fun onScreenStarted(now: Long) {
        // Checked only when the first screen returns. A backgroundAt of 0 means no background yet,
        // so nothing expires.
        if (started == 0 && unlocked && backgroundAt > 0 && now - backgroundAt >= graceMs) {
            unlocked = false
        }
        started++
    }

    fun onScreenStopped(now: Long) {
        // Clamped so an extra stop cannot drive the count negative.
        started = (started - 1).coerceAtLeast(0)
        // Stamped only when the last screen stops, so moving between screens never starts the
        // clock.
        if (started == 0) backgroundAt = now
    }

    /** 지금 이 화면을 보여주기 전에 검문을 먼저 세워야 하는가. */
    fun mustLock(hasPin: Boolean): Boolean = hasPin && !unlocked
}
