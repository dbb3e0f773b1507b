package com.valraro.relay.logic

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 내보낼 파일의 이름을 만든다.
 *
 * 이름은 "날짜 제목 · 상대 (구간).확장자" 꼴이다.
 */
object ExportFileName {

    /** 파일명 몸통 길이. 확장자 빼고. */
    private const val STEM_MAX = 64

    /**
     * 사용자가 쓴 제목을 파일명에 넣어도 안전한 글자만 남긴다.
     *
     * 비는 결과는 [blank] 로 갈음한다.
     */
    fun sanitize(label: String, blank: String = "통화"): String {
        val cleaned = clean(label)
        return cleaned.ifBlank { blank }
    }

    /** 서식 문자는 버리고, 제어 문자와 파일명에 못 쓰는 글자는 빈칸으로 바꾼 뒤 빈칸을 하나로 모은다. */
    private fun clean(text: String): String =
        text.filter { Character.getType(it) != Character.FORMAT.toInt() }
            .map { if (it.isISOControl() || it in "\\/:*?\"<>|") ' ' else it }
            .joinToString("")
            .split(' ').filter(String::isNotBlank).joinToString(" ").takeChars(60).trim()

    /** 앞에서 [n] 글자만 남긴다. 끝이 짝 없는 상위 대리 문자로 남지 않도록 한 글자 덜 자를 수 있다. */
    internal fun String.takeChars(n: Int): String {
        if (length <= n) return this
        // If the cut would end on a high surrogate, cut one char earlier so no half pair is left;
        // "ab😀" with n = 3 gives "ab".
        val end = if (n > 0 && Character.isHighSurrogate(this[n - 1])) n - 1 else n
        return substring(0, end)
    }

    /**
     * 날짜와 제목, 상대, 구간으로 파일명을 제안한다.
     *
     * @param counterpart 제목 뒤에 " · " 로 붙는 상대. 비면 붙이지 않는다.
     * @param segmentLabel 구간 글자. 없거나 null 을 돌려주면 " (n구간)" 을 쓴다.
     */
    fun suggest(
        atMillis: Long, label: String, counterpart: String? = null,
        index: Int = 0, total: Int = 1, extension: String = "m4a", zone: TimeZone = TimeZone.getDefault(),
        segmentLabel: ((Int, Int) -> String?)? = null,
        blank: String = "통화",
    ): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.ROOT)
        fmt.timeZone = zone
        val date = fmt.format(Date(atMillis))
        val target = counterpart?.let(::clean)?.takeChars(40)?.takeIf(String::isNotBlank)
        // 상대가 있으면 제목 뒤에 붙인다.
        val name = target?.let { "${sanitize(label, blank)} · $it" } ?: sanitize(label, blank)
        // The counterpart can push the name past STEM_MAX, so it is cut again here; trimming after
        // the cut can leave it empty, hence the fallback to blank.
        val n = name.takeChars(STEM_MAX).trim().ifEmpty { blank }
        // index is zero-based, so index 0 of total 3 gives " (1구간)"; the default is also used when
        // segmentLabel returns null.
        val segment = if (total > 1) segmentLabel?.invoke(index, total) ?: " (${index + 1}구간)" else ""
        return "$date $n$segment.${AudioFiles.normalize(extension) ?: AudioFiles.EXTENSIONS.first()}"
    }

    /**
     * [taken] 이 참이면 확장자 앞에 " (n)" 을 붙여 쓰이지 않은 이름을 찾는다.
     * 999 까지 모두 쓰였으면 " (999)" 를 그대로 쓴다.
     */
    fun unique(name: String, taken: (String) -> Boolean): String {
        if (!taken(name)) return name
        // dot > 0 means a name like ".m4a" counts as all stem with no extension.
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        for (n in 2..999) {
            val candidate = "$stem ($n)$ext"
            if (!taken(candidate)) return candidate
        }
        // This may still be a taken name; taken is not checked again.
        return "$stem (999)$ext"
    }
}
