package com.valraro.relay.logic

/**
 * 구글 플레이 스토어 링크 단일 출처.
 *
 * 웹 링크에는 `utm_source` 를 referrer 로 붙일 수 있다. 패키지 이름이나 출처가 형식에 맞지 않으면
 * 예외를 던진다.
 */
object StoreLink {
    /** 앱 안 공유에 쓰는 출처 값. */
    const val SHARE_SOURCE = "in_app_share"

    private val SOURCE = Regex("[A-Za-z0-9_]{1,40}")
    private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    /** https 주소. [source] 가 있으면 referrer 로 붙인다. */
    fun web(pkg: String, source: String? = null): String {
        // The pattern needs at least two dot-separated parts, so "app" is rejected. A match has no
        // characters that would need URL escaping.
        require(PACKAGE.matches(pkg)) { "패키지 이름이 아니에요" }
        val url = "https://play.google.com/store/apps/details?id=$pkg"
        if (source == null) return url
        require(SOURCE.matches(source)) { "utm_source 는 글자 · 숫자 · 밑줄만" }
        // "%3D" is an encoded "=", so the referrer decodes to utm_source=<source>. SOURCE allows
        // only characters that need no escaping.
        return "$url&referrer=utm_source%3D$source"
    }

    /** 스토어 앱으로 바로 여는 market:// 주소. */
    fun market(pkg: String): String {
        require(PACKAGE.matches(pkg)) { "패키지 이름이 아니에요" }
        return "market://details?id=$pkg"
    }
}
