package com.valraro.relay.logic

/**
 * 강제 모드를 걸지, 기다릴지, 손대지 않을지 정한다.
 */
object ForcedModePolicy {
    /** AudioManager 의 모드 값. */
    const val MODE_NORMAL = 0
    const val MODE_RINGTONE = 1
    const val MODE_IN_CALL = 2
    const val MODE_IN_COMMUNICATION = 3

    enum class Decision { FORCE, WAIT, NONE }

    /**
     * 강제 모드가 꺼졌거나 통화가 아니면 손대지 않는다.
     * 연결됐거나 벨이 울리지 않으면 강제하고, 울리는 중이면 기다린다.
     */
    fun decide(
        forced: Boolean, connected: Boolean, phoneRinging: Boolean, phoneModeRinging: Boolean,
        call: Boolean = true,
    ): Decision = when {
        !forced -> Decision.NONE
        !call -> Decision.NONE
        connected -> Decision.FORCE
        // With no connection, either ringing signal alone is enough to WAIT.
        !phoneRinging && !phoneModeRinging -> Decision.FORCE
        else -> Decision.WAIT
    }

    /**
     * WAIT 뒤의 다시 확인.
     * 울리는 중이면 RINGING, 모드가 통화 모드가 아니면 RESTORE, 아니면 STABLE.
     */
    enum class Recheck { STABLE, RESTORE, RINGING }

    fun recheck(ringing: Boolean, mode: Int): Recheck = when {
        ringing -> Recheck.RINGING
        // Only the two call modes count as stable; MODE_NORMAL, MODE_RINGTONE or any other value
        // leads to RESTORE.
        mode == MODE_IN_CALL ||
            mode == MODE_IN_COMMUNICATION -> Recheck.STABLE
        else -> Recheck.RESTORE
    }
}
