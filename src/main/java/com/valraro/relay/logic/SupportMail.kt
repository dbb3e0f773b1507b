package com.valraro.relay.logic

/**
 * 문의 메일 본문의 환경 정보 — 버전·기기를 본문에서 바로 읽히게 한다.
 *
 * 값을 모으는 것은 호출자, 본문을 만드는 것은 여기.
 */
object SupportMail {

    fun body(
        intro: String,
        appVersion: String,
        appCode: Long,
        flavor: String,
        helperVersion: String,
        helperCode: Long,
        helperStatus: String,
        androidRelease: String,
        sdk: Int,
        maker: String,
        model: String,
    ): String {
        // A blank helper version reports "none" and leaves out helperCode.
        val helper = if (helperVersion.isBlank()) "none"
            else "$helperVersion ($helperCode)"
        return buildString {
            // The three leading newlines keep blank lines above the environment block.
            append("\n\n\n")
            append(intro.trim()).append('\n')
            append("App: Tencia ").append(appVersion.trim())
            append(" (").append(appCode).append(", ").append(flavor.trim()).append(")\n")
            append("Helper: ").append(helper).append(", ")
            append(helperStatus.trim().ifEmpty { "unknown" }).append('\n')
            append("Android: ").append(androidRelease.trim().ifEmpty { "?" })
            append(" (API ").append(sdk).append(")\n")
            append("Device: ").append(device(maker, model))
        }
    }

    /**
     * 제조사 + 기기명 → 기기 이름.
     *
     * 빈 값은 건너뛰고, 기기명이 제조사로 시작하면(대소문자 무시) 제조사를 한 번만 쓴다.
     */
    fun device(maker: String, model: String): String {
        val m = maker.trim()
        val mo = model.trim()
        // When both values are empty, the result is "?".
        if (mo.isEmpty()) return m.ifEmpty { "?" }
        if (m.isEmpty()) return mo
        // "Samsung" with "SM-G991" gives "Samsung SM-G991". "Google" with "google Pixel 7" keeps
        // the model, "google Pixel 7".
        return if (mo.startsWith(m, ignoreCase = true)) mo else "$m $mo"
    }
}
