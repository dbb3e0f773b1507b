package com.valraro.relay.logic

/**
 * 볼륨 키 두 번 누르기 해석. 같은 키를 [WINDOW_MS] 안에 다시 누르면 발화한다. 순수함수.
 */
object VolumeKeyPolicy {

    /** 두 누름 사이 최대 간격(ms). */
    const val WINDOW_MS = 700L

    enum class Key { UP, DOWN }

    /** 직전 누름 */
    data class Press(val key: Key, val at: Long)

    /**
     * 한 누름을 처리한다. 반환: 발화 여부와 다음 누름이 기준으로 삼을 상태.
     * [repeat]이면 이전 상태를 그대로 둔다. [at]이 이전 [Press.at]보다 앞이면 새 누름으로 본다.
     */
    fun press(previous: Press?, key: Key, at: Long, repeat: Boolean): Step {
        /**
         * Key repeats neither fire nor reset the pending press.
         */
        if (repeat) return Step(fire = false, next = previous)
        /**
         * The window is inclusive, so presses exactly 700 ms apart still fire. A press timed
         * before the previous one starts afresh.
         */
        val continues = previous != null && previous.key == key &&
            at >= previous.at && at - previous.at <= WINDOW_MS
        /**
         * Firing clears the state, so a third quick press starts a new pair rather than firing
         * again.
         */
        return if (continues) Step(fire = true, next = null)
        else Step(fire = false, next = Press(key, at))
    }

    data class Step(val fire: Boolean, val next: Press?)

    /** 볼륨 키코드 → 키. 잡지 않을 키코드엔 null. */
    fun key(code: Int): Key? = when (code) {
        /**
         * These are Android's KeyEvent volume key codes.
         */
        KEYCODE_VOLUME_UP -> Key.UP
        KEYCODE_VOLUME_DOWN -> Key.DOWN
        else -> null
    }

    const val KEYCODE_VOLUME_UP = 24
    const val KEYCODE_VOLUME_DOWN = 25
}
