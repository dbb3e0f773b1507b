package com.valraro.relay.logic

/**
 * PIN 복구 상태기계.
 *
 * 경로:
 *  - 기기 보안 미설정 → [Path.NO_SCREEN_LOCK].
 *  - 기기 보안이 있지만 저장된 닻이 "보안 없음" → [Path.LOCK_ADDED_LATER].
 *  - 그 밖 → [Path.DEVICE_CREDENTIAL]: 기기 자격증명으로 확인한다.
 */
object PinRecovery {

    /** 저장된 닻을 알 수 없을 때의 값. */
    const val ANCHOR_UNKNOWN = -1

    /**
     * An unknown anchor (null) falls through to DEVICE_CREDENTIAL. Only a stored false selects
     * LOCK_ADDED_LATER.
     */
    fun path(deviceSecure: Boolean, anchor: Boolean?): Path = when {
        !deviceSecure -> Path.NO_SCREEN_LOCK
        anchor == false -> Path.LOCK_ADDED_LATER
        else -> Path.DEVICE_CREDENTIAL
    }

    /** 기기 보안 여부 → 저장 코드. */
    fun anchor(deviceSecure: Boolean): Int = if (deviceSecure) 1 else 0

    /** 저장 코드 → 기기 보안 여부. 모르는 코드는 null. */
    fun anchorOf(stored: Int): Boolean? = when (stored) {
        // These codes must stay in step with anchor(). ANCHOR_UNKNOWN and any other code read as
        // null.
        1 -> true
        0 -> false
        else -> null
    }

    /** 단계의 이름으로 되돌린다. 모르는 이름은 처음으로 되감는다. */
    fun restore(name: String?): Step = Step.entries.find { it.name == name } ?: Step.IDLE

    enum class Path { DEVICE_CREDENTIAL, NO_SCREEN_LOCK, LOCK_ADDED_LATER }
    /**
     * restore matches these by name, so renaming an entry sends saved progress back to IDLE.
     */
    enum class Step { IDLE, EXPLAIN, CONFIRMING, CHOOSE, NEW_PIN }

    /** "모름" 진입. 자격증명이 쓸 만하면 검문부터, 아니면 해설로. */
    fun onForgot(path: Path): Step =
        if (path == Path.DEVICE_CREDENTIAL) Step.CONFIRMING else Step.EXPLAIN

    /** 검문 결과. 확인됐을 때만 선택지로 가고, 그 밖에는 처음으로 돌아간다. */
    fun onConfirmed(step: Step, ok: Boolean): Step =
        if (step == Step.CONFIRMING && ok) Step.CHOOSE else Step.IDLE

    /** 검문을 띄울 수 없을 때. 검문 중이었으면 해설로 간다. */
    fun onConfirmUnavailable(step: Step): Step =
        if (step == Step.CONFIRMING) Step.EXPLAIN else step

    /** 새 PIN 입력에서 물러서면 선택지로 돌아간다. */
    fun onNewPinCancelled(step: Step): Step = if (step == Step.NEW_PIN) Step.CHOOSE else step

    /**
     * Outside CHOOSE the step is returned unchanged.
     */
    fun onChooseNewPin(step: Step): Step = if (step == Step.CHOOSE) Step.NEW_PIN else step

    /** 새 PIN을 저장해도 되는 단계인가. */
    fun mayReset(step: Step): Boolean = step == Step.CHOOSE || step == Step.NEW_PIN
}
