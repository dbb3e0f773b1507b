package com.valraro.relay.logic

/**
 * 저장소 경로를 메신저 수신 폴더로 해석해 패키지명·표시 이름을 찾는다.
 */
object MessengerFolders {

    private data class Messenger(val pkg: String, val label: String, val folders: Set<String>)

    private val KNOWN = listOf(
        Messenger("com.kakao.talk", "카카오톡", setOf("kakaotalk")),
        Messenger("com.zing.zalo", "잘로", setOf("zalo")),
        Messenger("com.tencent.mm", "위챗", setOf("wechat", "weixin")),
        Messenger("com.whatsapp", "왓츠앱", setOf("whatsapp")),
        Messenger("org.telegram.messenger", "텔레그램", setOf("telegram")),
        Messenger("jp.naver.line.android", "라인", setOf("line")),
        Messenger("com.viber.voip", "바이버", setOf("viber")),
    )

    private val PUBLIC_ROOTS = setOf("pictures", "dcim", "movies", "download")

    /** 경로가 알려진 메신저 폴더인지. */
    fun isMessenger(relativePath: String): Boolean = match(relativePath) != null

    /**
     * 경로의 메신저 패키지가 [selected]에 있으면 그 패키지를, 메신저 폴더가 아니거나
     * 선택되지 않았으면 null을 돌려준다.
     */
    fun selectedPackage(relativePath: String, selected: Set<String>): String? =
        match(relativePath)?.pkg?.takeIf { it in selected }

    /** 매치한 메신저의 표시 이름(메신저 폴더가 아니면 '메신저'). */
    fun label(relativePath: String): String =
        match(relativePath)?.label ?: "메신저"

    /** 패키지의 표시 이름(알려진 메신저가 아니면 null). */
    internal fun labelOfPackage(pkg: String): String? = KNOWN.firstOrNull { it.pkg == pkg }?.label

    private fun match(path: String): Messenger? {
        // Backslashes, letter case, doubled and trailing slashes do not affect matching.
        val parts = path.replace('\\', '/').lowercase().split('/').filter { it.isNotEmpty() }
        // Dot segments are rejected, not resolved.
        if (parts.any { it == "." || it == ".." }) return null
        // 저장소 루트 접두어를 떼어 낸 상대 경로
        val rel = when {
            parts.take(3) == listOf("storage", "emulated", "0") -> parts.drop(3)
            parts.firstOrNull() == "sdcard" -> parts.drop(1)
            // Any other volume: drop "storage" and the volume name.
            parts.firstOrNull() == "storage" && parts.size > 2 -> parts.drop(2)
            else -> parts
        }
        if (rel.size < 2) return null
        // Under a public root the second segment must be a known folder, e.g.
        // "pictures/<folder>/x.jpg".
        if (rel[0] in PUBLIC_ROOTS) {
            return KNOWN.firstOrNull { rel[1] in it.folders }
        }
        // first() cannot throw: this package is in KNOWN.
        if (rel.take(2) == listOf("whatsapp", "media")) return KNOWN.first { it.pkg == "com.whatsapp" }
        // Android/media/<package>/<folder>: package and folder must belong to the same entry.
        if (rel.take(2) == listOf("android", "media") && rel.size >= 4) {
            return KNOWN.firstOrNull { it.pkg == rel[2] && rel[3] in it.folders }
        }
        return null
    }
}
