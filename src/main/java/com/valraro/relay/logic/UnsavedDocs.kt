package com.valraro.relay.logic

import java.io.IOException
import java.text.Normalizer

/**
 * 알림 본문의 안내문에서 파일명을 뽑아 아직 저장하지 않은 서류를 찾는다.
 * 문서 키 서식은 [docKey]가 정한다.
 */
object UnsavedDocs {

    data class Item(
        val key: String,
        val name: String,
        val source: String,
        val room: String,
        val at: String,
        /** 보낸 사람. 비어 있으면 안 붙인다. */
        val who: String = "",
    )

    /** 출처 앱 이름 → 패키지명. 모르는 이름이면 null. */
    fun packageOf(source: String?): String? = PACKAGES[source?.trim()]

    /**
     * 본문에서 안내된 문서 파일명을 뽑는다. 앞 [SCAN_MAX]자만 보고, 마크 바로 뒤 위치 중
     * 앞선 [SEG_MAX]곳에서 줄 끝까지를 읽는다. 마크가 없으면 ': ' 다음부터 읽는다.
     */
    @Throws(IOException::class)
    fun announced(text: String?): List<String> {
        val body = text.orEmpty().trim().take(SCAN_MAX)
        if (body.isEmpty()) return emptyList()
        // Each mark yields the index just past every one of its occurrences. Sorting puts the
        // segments in text order, and only the first SEG_MAX across all marks are kept.
        val nums = MARKS.flatMap { m -> occurrences(body, m).map { it + m.length } }
            .sorted()
            .take(SEG_MAX)
        val segs = if (nums.isEmpty()) listOf(body) else nums.map { body.substring(it) }
        // Each segment is cut at its line end, then before any later mark on the same line, so
        // "파일: a.pdf 파일: b.pdf" gives "a.pdf" and then "b.pdf". A key starting with "." means the
        // stem came out empty, as for "(1).pdf". toSet drops repeats and keeps first-seen order.
        return segs
            .map { it.substringBefore("\n").trim() }
            .map { line -> MARKS.fold(line) { l, mark -> if (mark in l) l.substringBefore(mark).trim() else l } }
            .map { if (nums.isEmpty()) it.substringAfter(": ", it).trim() else it }
            .filter { it.isNotEmpty() && hasDocExt(it) && !docKey(it).startsWith(".") }
            .toSet()
            .toList()
    }

    /**
     * The key is NFC and lowercase, with one known extension split off, a trailing copy counter
     * dropped and only letters and digits kept. "Report_v1 (2).PDF" gives "reportv1.pdf". A name
     * without a known extension yields the bare stem.
     */
    @Throws(IOException::class)
    fun docKey(name: String?): String {
        val n = Normalizer.normalize((name ?: "").trim(), Normalizer.Form.NFC).lowercase()
        var base = n
        var ext = ""
        // Only the last extension is stripped, so "a.tar.zip" keys as "atar.zip".
        for (e in DOC_EXTS) {
            val suffix = ".$e"
            if (base.endsWith(suffix)) {
                base = base.dropLast(suffix.length)
                ext = e
                break
            }
        }
        val stem = COPY.replace(base.trim(), "").filter { it.isLetterOrDigit() }
        return if (ext.isEmpty()) stem else "$stem.$ext"
    }

    private fun hasDocExt(name: String): Boolean {
        val n = name.lowercase()
        return DOC_EXTS.any { n.endsWith(".$it") }
    }

    private fun occurrences(line: String, mark: String): List<Int> {
        val out = mutableListOf<Int>()
        var i = line.indexOf(mark)
        while (i >= 0) { out += i; i = line.indexOf(mark, i + 1) }
        return out
    }

    fun item(key: String?, name: String?, source: String?, room: String?, at: String?, who: String? = null): Item? {
        val k = key.orEmpty().trim()
        val n = name.orEmpty().trim()
        // A key or name that is blank after trimming gives null. The other fields fall back to
        // empty strings.
        if (k.isEmpty() || n.isEmpty()) return null
        return Item(k, n, source.orEmpty().trim(), room.orEmpty().trim(), at.orEmpty().trim(), who.orEmpty().trim())
    }

    /** 키 → 알림 id. 상위 16비트는 0x5D0C로 고정한다. */
    fun notifyId(key: String): Int = 0x5D0C0000 or (key.hashCode() and 0xFFFF)

    /** 이미 띄운 id 중 이번 목록에 없는 것 = 내려야 할 것. 순수함수. */
    fun toCancel(shown: Set<Int>, now: List<Item>): Set<Int> = shown - now.map { notifyId(it.key) }.toSet()

    /** 채팅창 제목이 이 서류의 출처 방과 같은가. 방 키가 비어 있으면 false. */
    fun matches(room: String, title: String?): Boolean {
        val k = roomKey(room)
        return k.isNotEmpty() && k == roomKey(title ?: "")
    }

    /** 방 비교용 정규화 — NFC, 넓은 공백·제로폭 정리, 끝의 (숫자) 제거, 소문자. */
    fun roomKey(raw: String): String {
        val n = Normalizer.normalize(raw, Normalizer.Form.NFC)
            .replace('\u00A0', ' ').replace('\u200B', ' ')
            .replace(SPACE, " ").trim()
        // The trailing count is removed after whitespace is collapsed, so "Family  (12)" and
        // "family" share a key. Java's \s does not match U+00A0, so it is replaced first.
        // Zero-width spaces become real spaces.
        return COUNT.replace(n, "").trim().lowercase()
    }

    /** 한 건의 목록 한 줄. */
    fun line(item: Item): String {
        // Characters 5 to 9 of a year-month-day value give the day, with "-" turned into "/". A
        // value shorter than 10 shows no day.
        val day = if (item.at.length >= 10) item.at.substring(5, 10).replace("-", "/") else ""
        return buildString {
            append(item.name)
            val place = place(item)
            if (place.isNotEmpty()) append(" · ").append(place)
            if (day.isNotEmpty()) append(" (").append(day).append(")")
        }
    }

    /** 출처 한 줄 — 앱 이름과 방 이름을 잇고, 보낸 사람을 붙인다. */
    fun place(item: Item): String = buildString {
        for (part in listOf(item.source, item.room)) {
            if (part.isBlank()) continue
            if (isNotEmpty()) append(" ")
            append(part)
        }
        if (item.who.isNotBlank()) {
            if (isNotEmpty()) append(" · ")
            append(item.who).append(" 보냄")
        }
    }

    /** 대표 한 줄. */
    fun summary(items: List<Item>): String = if (items.size <= 1)
        "아직 저장하지 않은 서류가 있습니다"
    else "아직 저장하지 않은 서류가 ${items.size}건 있습니다"

    const val SCAN_MAX = 4000
    const val SEG_MAX = 20
    private val PACKAGES = mapOf(
        "카카오톡" to "com.kakao.talk",
        "잘로" to "com.zing.zalo",
        "왓츠앱" to "com.whatsapp",
        "위챗" to "com.tencent.mm",
        "텔레그램" to "org.telegram.messenger",
    )
    val MARKS = listOf("파일: ", "[File] ", "[파일] ", "파일 : ", "[文件] ", "[Tệp] ")
    val DOC_EXTS = listOf(
        "pdf", "xlsx", "xls", "docx", "doc", "pptx", "ppt",
        "hwp", "hwpx", "csv", "zip",
    )
    /**
     * Only a one- or two-digit counter at the very end, with optional leading space, counts as a
     * copy mark.
     */
    private val COPY = Regex("""\s*\(\d{1,2}\)$""")
    private val COUNT = Regex("""\(\d+\)$""")
    private val SPACE = Regex("""\s+""")
}
