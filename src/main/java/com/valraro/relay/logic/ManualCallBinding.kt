package com.valraro.relay.logic

import android.media.AudioManager

/**
 * 수동 통화가 어느 통화에 묶였는지(서비스·Messenger 여부·결속 여부)와 종료 판정을 담은 순수 규칙.
 * 오디오 모드 값은 AudioManager 기준이다(0=NORMAL, 1=RINGTONE, 2=IN_CALL, 3=IN_COMMUNICATION).
 */
object ManualCallBinding {
    /** Cellular 전화 상태 값 — [android.telephony.TelephonyManager.CALL_STATE_IDLE]/[.CALL_STATE_RINGING]/[.CALL_STATE_OFFHOOK]과 동일. */
    const val PHONE_IDLE = 0
    const val PHONE_RINGING = 1
    const val PHONE_OFFHOOK = 2

    /** 폴링 한 번에서 얻은 통화 상태 증거. */
    enum class Evidence { IN_CALL, HOLD, GONE, ENDED }

    /**
     * 수동 통화 시작 시점의 결속 결정. 전화 모드면 "phone"으로, VoIP 모드면 [messengerPkg]의 서비스로 묶는다.
     * 모드가 없으면 묶지 않는다.
     */
    fun decide(mode: Int?, messengerPkg: String): Start =
        when (MessengerCallDetector.modeKind(mode)) {
            MessengerCallDetector.ModeKind.CELLULAR -> Start("phone", messenger = false, bound = true)
            // For VoIP, the service is never "phone", so "phone" stays reserved for a cellular
            // binding. A null or "phone" result from serviceOf becomes "unknown".
            MessengerCallDetector.ModeKind.VOIP -> Start(
                CallCounterpartNames.serviceOf(messengerPkg)?.takeIf { it != "phone" } ?: "unknown",
                messenger = true, bound = true,
            )
            // With no recognised mode the call is left unbound (bound = false), while the service
            // still reads "unknown".
            MessengerCallDetector.ModeKind.NONE -> Start("unknown", messenger = false, bound = false)
        }

    /**
     * Cellular로 묶인 수동 통화의 폴링 순간 증거. OFFHOOK은 통화 중, RINGING은 [PhoneCallGate.waitingRingEndsCall]이
     * 끝으로 보면 ENDED, IDLE은 모드가 NORMAL/RINGTONE이거나 [idleBefore]이면 ENDED다. 전화 상태를 모르면 오디오 모드로 판정한다.
     */
    fun cellular(phoneState: Int?, mode: Int?, forcedByUs: Boolean, idleBefore: Boolean = false): Evidence =
        when (phoneState) {
            PHONE_OFFHOOK -> Evidence.IN_CALL
            PHONE_RINGING -> if (PhoneCallGate.waitingRingEndsCall(mode, false)) Evidence.ENDED else Evidence.HOLD
            // An IDLE reading while the audio mode is still IN_CALL or IN_COMMUNICATION only holds
            // the call. It ends the call when idleBefore is also set.
            PHONE_IDLE -> if (mode == AudioManager.MODE_NORMAL || mode == AudioManager.MODE_RINGTONE || idleBefore) Evidence.ENDED else Evidence.HOLD
            else -> when (mode) {
                AudioManager.MODE_IN_CALL -> Evidence.IN_CALL
                // 통화 모드를 우리가 강제했으면 그 모드만으로는 통화 중이라 보지 않는다.
                AudioManager.MODE_IN_COMMUNICATION -> if (forcedByUs) Evidence.HOLD else Evidence.IN_CALL
                // With the phone state unknown, NORMAL gives GONE, not ENDED, so the call ends
                // only after the grace period. A known IDLE state with NORMAL ends it at once.
                AudioManager.MODE_NORMAL -> Evidence.GONE
                else -> Evidence.HOLD
            }
        }

    /** Messenger(VoIP)로 묶인 수동 통화의 폴링 순간 증거 — IN_COMMUNICATION은 통화 중, IN_CALL은 끝, NORMAL은 사라짐. */
    fun voip(mode: Int?): Evidence = when (mode) {
        AudioManager.MODE_IN_COMMUNICATION -> Evidence.IN_CALL
        AudioManager.MODE_NORMAL -> Evidence.GONE
        // A VoIP-bound call ends at once when the mode switches to IN_CALL, with no grace period.
        AudioManager.MODE_IN_CALL -> Evidence.ENDED
        else -> Evidence.HOLD
    }

    /** 증거가 통화가 아직 살아 있음을 뜻하는가(IN_CALL 또는 HOLD). */
    fun seen(evidence: Evidence): Boolean = evidence == Evidence.IN_CALL || evidence == Evidence.HOLD

    /**
     * 종료 판정. ENDED는 즉시 끝, GONE은 마지막 관측([lastSeenAt]) 뒤 [graceMs] 이상 지났을 때만 끝이다.
     */
    fun ended(evidence: Evidence, lastSeenAt: Long, now: Long, graceMs: Long = END_GRACE_MS): Boolean = when (evidence) {
        Evidence.ENDED -> true
        // Example: lastSeenAt 10_000 and now 15_000 gives 5_000 >= 5_000, which ends the call. At
        // now 14_999 it does not end.
        Evidence.GONE -> now - lastSeenAt >= graceMs
        Evidence.IN_CALL, Evidence.HOLD -> false
    }

    /** 수동 통화 시작 시점의 결속 결정. */
    data class Start(val service: String, val messenger: Boolean, val bound: Boolean)

    /** GONE 판정 grace(ms) — GONE이 이 시간만큼 이어져야 종료로 본다. */
    const val END_GRACE_MS = 5_000L
}
