package com.valraro.relay.logic

import android.media.AudioManager

/**
 * 볼륨 토글 동작의 게이팅 — 순수함수(테스트 가능). 울림 모드일 때만 반응하고,
 * 짧은 창 안의 중복 동작을 막는다.
 */
object VolumeToggleGate {

    /** 오디오 모드가 1 또는 4일 때 울림으로 본다 */
    fun ringing(mode: Int?): Boolean = mode == AudioManager.MODE_RINGTONE ||
        mode == AudioManager.MODE_CALL_SCREENING

    /** 중복 방지 — 직전 동작으로부터 windowMs 안이면 중복 */
    fun isDuplicate(lastAt: Long, now: Long, windowMs: Long = DEDUP_MS): Boolean =
        lastAt > 0 && now >= lastAt && now - lastAt < windowMs

    /**
     * Actions exactly 250 ms apart are not duplicates. lastAt 0 means no prior action, and a now
     * before lastAt never counts.
     */
    const val DEDUP_MS = 250L
}
