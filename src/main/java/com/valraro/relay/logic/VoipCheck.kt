package com.valraro.relay.logic

/**
 * 인터넷전화 경고의 판단. 순수함수.
 */
object VoipCheck {

    /**
     * UNKNOWN only means the package is in neither list.
     */
    enum class Verdict { OK, UNKNOWN }

    /** 알려진 목록 또는 원격 목록에 있을 때만 OK */
    fun verdict(packageName: String, known: Set<String>, remote: Set<String>): Verdict =
        if (packageName in known || packageName in remote) Verdict.OK else Verdict.UNKNOWN

    /**
     * Warns only for UNKNOWN when not ignored. A package in either list never warns.
     */
    fun warn(verdict: Verdict, ignored: Boolean): Boolean =
        verdict == Verdict.UNKNOWN && !ignored

    /** 장치 지원 현황 */
    enum class DeviceSupport { UNKNOWN, SUPPORTED, UNSUPPORTED }

    /** 측정 필요: 미정 상태이거나 측정했던 기기 지문이 바뀌었을 때 */
    fun needsProbe(support: DeviceSupport, fingerprint: String, cachedFingerprint: String?): Boolean =
        support == DeviceSupport.UNKNOWN || cachedFingerprint != fingerprint

    /** 측정 결과 → 지원 판정. 열 수 있으면 지원, 아니면 미지원 */
    fun fromProbe(canOpen: Boolean): DeviceSupport =
        if (canOpen) DeviceSupport.SUPPORTED else DeviceSupport.UNSUPPORTED

    /** 미지원이고 무시하지 않았을 때만 경고 — 미정·지원이면 조용히 */
    fun deviceWarn(support: DeviceSupport, ignored: Boolean): Boolean =
        support == DeviceSupport.UNSUPPORTED && !ignored
}
