package com.valraro.relay.logic

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/*
 * Reads call metadata out of imported recording file names: Cube names,
 * Tencia stamps, bare timestamps, and a generic fallback. Pure text → [Parsed].
 */
object ImportNames {

    private const val CUBE_STAMP = "yyyyMMddHHmmss"

    /** Which strategy read a name. */
    enum class Origin { CUBE, TENCIA, OTHER }

    /**
     * Everything read out of a file name.
     * [startedAt] null = no time could be read from the name.
     * "unknown" means the service or direction could not be read.
     */
    data class Parsed(
        val origin: Origin,
        val startedAt: Long?,
        val service: String = "unknown",
        val counterpart: String? = null,
        val direction: String = "unknown",
        /** Tolerance of [startedAt]: 60 s for minute stamps, 1 s for second stamps. */
        val precisionMs: Long = 0L,
        /** 0-based segment index read from the name's segment tail, else null. */
        val segment: Int? = null,
    )

    fun stem(fileName: String): String {
        val i = fileName.lastIndexOf('.')
        return if (i > 0) fileName.substring(0, i) else fileName
    }

    /**
     * The single entry point: try each strategy, fall back to a stampless one.
     * Never null. Order matters:
     * Cube → Tencia → stamped (bare stamps) → other (generic names).
     */
    fun parse(
        fileName: String,
        labels: Map<String, String> = DEFAULT_LABELS,
        segments: List<Regex> = emptyList(),
        zone: TimeZone = TimeZone.getDefault(),
    ): Parsed =
        cube(fileName, zone)
            ?: tencia(fileName, labels, segments, zone)
            ?: stamped(fileName, zone)
            ?: other(fileName)

    private val shortStampTail = Regex("""^(.*)_(\d{6})_(\d{6})$""")
    private val longStamp = Regex("""(?<!\d)(\d{4})([-._]?)(\d{2})\2(\d{2})[ _T-]?(\d{2})([-:._]?)(\d{2})(?:\6(\d{2}))?(?!\d)""")

    // Generic words that read as "a counterpart" without being one.
    private val GENERIC_WORDS = setOf(
        "call", "calls", "recording", "record", "rec", "voice", "audio", "phone",
        "call recording", "callrecording", "sound",
        "통화", "녹음", "통화 녹음", "통화녹음", "음성", "전화",
    )
    private val GENERIC_PREFIX =
        Regex("^(?:통화 ?녹음|call ?recording|call|rec(?:ording)?)[ _-]+", RegexOption.IGNORE_CASE)

    /**
     * Fallback for a bare stamp: the time comes from the stamp, whatever
     * remains becomes the counterpart. Null = no stamp parses.
     */
    fun stamped(fileName: String, zone: TimeZone = TimeZone.getDefault()): Parsed? {
        val stem = stem(fileName).trim()
        val tail = shortStampTail.matchEntire(stem)
        if (tail != null) {
            val date = "${tail.groupValues[2]}${tail.groupValues[3]}"
            val at = time(date, "yyMMddHHmmss", zone)
            if (at != null) {
                return Parsed(Origin.OTHER, at, "unknown",
                    rest(tail.groupValues[1]), "unknown", precisionMs = 1_000L)
            }
        }
        val match = longStamp.findAll(stem).firstNotNullOfOrNull { m ->
            val ms = m.groupValues[8]
            val date = "${m.groupValues[1]}${m.groupValues[3]}${m.groupValues[4]}" +
                m.groupValues[5] + m.groupValues[7] + ms
            time(date, if (ms.isEmpty()) "yyyyMMddHHmm" else "yyyyMMddHHmmss", zone)
                ?.let { Triple(it, m, ms) }
        } ?: return null
        val (at, m, ms) = match
        val counterpart = rest(stem.substring(0, m.range.first) + " " + stem.substring(m.range.last + 1))
        return Parsed(Origin.OTHER, at, "unknown", counterpart,
            "unknown", precisionMs = if (ms.isEmpty()) 60_000L else 1_000L)
    }

    // Leftover → counterpart, unless it is empty or only a generic word.
    private fun rest(raw: String): String? {
        val joined = raw.replace('_', ' ').split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").trim(' ', '-', '_', '.')
        val cleaned = GENERIC_PREFIX.replace(joined, "").trim(' ', '-', '_', '.')
        return cleaned.takeIf { it.isNotEmpty() && it.lowercase() !in GENERIC_WORDS }
    }

    /**
     * Cube recorder names: the local form, then the two backup forms.
     * Second precision. Dates that do not parse strictly are rejected
     * (null → fallbacks).
     */
    fun cube(fileName: String, zone: TimeZone = TimeZone.getDefault()): Parsed? {
        val stem = stem(fileName).trim()
        cubeLocal.matchEntire(stem)?.let { hit ->
            val service = CUBE_SERVICES[hit.groupValues[1]]
            val at = time(hit.groupValues[2], CUBE_STAMP, zone)
            if (service != null && at != null) {
                val cp = hit.groupValues[3].split('_').filter { it.isNotBlank() }.joinToString("_").trim()
                return Parsed(Origin.CUBE, at, service, person(cp, hit.groupValues[1]), precisionMs = 1_000L)
            }
        }
        val (cpRaw, token, stamp) =
            cubeBackupLabelFirst.matchEntire(stem)
                ?.let { m -> Triple(m.groupValues[1], m.groupValues[2], m.groupValues[3]) }
                ?: cubeBackupDateFirst.matchEntire(stem)
                    ?.let { m -> Triple(m.groupValues[3], m.groupValues[2], m.groupValues[1]) }
                ?: return null
        val service = CUBE_SERVICES[token] ?: return null
        val at = time(stamp, "yyyy-MM-dd HH-mm-ss", zone) ?: return null
        var cp = cpRaw.trim()
        val dir = when {
            cp.endsWith("↙") -> { cp = cp.dropLast(1).trim(); "incoming" }
            cp.endsWith("↗") -> { cp = cp.dropLast(1).trim(); "outgoing" }
            else -> "unknown"
        }
        if (token == "phone") numberTail.matchEntire(cp)?.let { cp = it.groupValues[1].trim() }
        return Parsed(Origin.CUBE, at, service, person(cp, token), dir, precisionMs = 1_000L)
    }

    // Cube type token → service.
    val CUBE_SERVICES: Map<String, String> = linkedMapOf(
        "phone" to "phone", "whatsapp" to "whatsapp", "kakao" to "kakao", "zalo" to "zalo",
        "wechat" to "wechat", "telegram" to "telegram", "plus" to "telegram",
        "line" to "line", "viber" to "viber", "facebook" to "messenger",
        "signal" to "signal", "skype" to "skype", "slack" to "slack",
        "gmeet" to "meet", "hangouts" to "hangouts", "zoom" to "zoom",
        "teams" to "teams", "discord" to "discord", "botim" to "botim",
        "hike" to "hike", "instagram" to "instagram", "mailru" to "mailru",
        "tango" to "tango", "textnow" to "textnow", "vonage" to "vonage",
        "other" to "unknown",
    )
    private val CUBE_NO_PERSON = setOf("teams", "zoom", "gmeet")
    private val CUBE_UNKNOWN = setOf("unknown contact", "unknown")

    // Backup names, label first or date first → (counterpart, token, date).
    // The type token must be one of the [CUBE_SERVICES] keys.
    private val cubeTypes: String = CUBE_SERVICES.keys.joinToString("|")
    private val cubeBackupLabelFirst = Regex("^(?:(.*?) )?\\((" + cubeTypes + ")\\) (\\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2})$")
    private val cubeBackupDateFirst = Regex("^(\\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2}) \\((" + cubeTypes + ")\\)(?: (.*))?$")
    private val cubeLocal = Regex("^(" + cubeTypes + ")_(\\d{14})(?:_(.*))?$")
    private val numberTail = Regex("""(.+?)\s*\(\+?[\d -]+\)""")

    /** Trimmed counterpart, or null for person-less types, blanks and "unknown" labels. */
    private fun person(raw: String, type: String): String? {
        if (type in CUBE_NO_PERSON) return null
        val cp = raw.trim()
        return cp.takeIf { it.isNotEmpty() && it.lowercase() !in CUBE_UNKNOWN }
    }

    /**
     * Tencia call recorder names: minute-precision stamp followed by a
     * label prefix and the counterpart. The prefix is mapped to a service
     * through [labels]; unmapped prefixes give an unknown service.
     */
    fun tencia(
        fileName: String,
        labels: Map<String, String> = DEFAULT_LABELS,
        segments: List<Regex> = emptyList(),
        zone: TimeZone = TimeZone.getDefault(),
    ): Parsed? {
        val m = tenciaStamp.matchEntire(stem(fileName).trim()) ?: return null
        val at = time(m.groupValues[1], "yyyy-MM-dd HH-mm", zone) ?: return null
        var span = m.groupValues[2].trim()
        val mangled = uniqueTail.matchEntire(span)
        if (mangled != null && segmentOf(span, segments) == null) span = mangled.groupValues[1].trim()
        // A segment tail is cut off the span and kept as the segment index.
        val seg = segmentOf(span, segments)?.let { (index, len) -> span = span.substring(0, len).trim(); index }
        val sep = span.indexOf(" · ")
        val prefix = (if (sep >= 0) span.substring(0, sep) else span).trim()
        val counterpart = if (sep >= 0) span.substring(sep + 3).trim().ifEmpty { null } else null
        val service = labels[prefix.lowercase()]?.let(CallCounterpartNames::serviceOrUnknown) ?: "unknown"
        return Parsed(Origin.TENCIA, at, service, counterpart,
            "unknown", precisionMs = 60_000L, segment = seg)
    }

    private val tenciaStamp = Regex("""(\d{4}-\d{2}-\d{2} \d{2}-\d{2}) (.+)""")
    private val uniqueTail = Regex("""(.*) \((\d{1,3})\)""")
    // Built-in segment tails; the second is " (part N)".
    private val defaultSegments = listOf(
        Regex(""" \((\d{1,3})구간\)$"""),
        Regex(""" \(part (\d{1,3})\)$""", RegexOption.IGNORE_CASE),
    )

    /** Segment convention: capture group 1 is the 1-based index. Returns
     *  the 0-based index and the start of the segment tail. */
    private fun segmentOf(text: String, segments: List<Regex>): Pair<Int, Int>? {
        for (pattern in segments + defaultSegments) {
            val m = pattern.find(text) ?: continue
            if (m.range.last != text.lastIndex) continue // an INFIX number is data, not a segment
            val n = m.groupValues.getOrNull(1)?.toIntOrNull()?.takeIf { it >= 1 } ?: continue
            if (m.range.first <= 0) continue // nothing left as identity
            return (n - 1) to m.range.first
        }
        return null
    }

    /**
     * Strict parse of the whole [text]. Null when it does not parse
     * completely or is not after the epoch.
     */
    private fun time(text: String, pattern: String, zone: TimeZone): Long? = runCatching {
        val format = SimpleDateFormat(pattern, Locale.ROOT).apply {
            isLenient = false
            timeZone = zone
        }
        val position = ParsePosition(0)
        val result = format.parse(text, position) ?: return@runCatching null
        if (position.index != text.length) return@runCatching null
        result.time.takeIf { it > 0 }
    }.getOrNull()

    /**
     * The generic fallback: the stem's parts become the counterpart, no
     * stamp required.
     */
    fun other(fileName: String): Parsed =
        Parsed(Origin.OTHER, null, "unknown",
            stem(fileName).split(Regex("[\\s_]+")).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null })

    /**
     * Name policy: fold whitespace and control characters, drop blanks,
     * cap length at 80 characters.
     */
    fun cleanName(raw: String?): String? =
        raw?.let(::fold)?.ifEmpty { null }?.let { cut(it, 80) }
            ?.let(CallCounterpartNames::typedName)

    internal fun fold(raw: String): String = buildString {
        var pendingSpace = false
        for (c in raw) {
            if (c.isWhitespace() || c.isISOControl()) {
                pendingSpace = isNotEmpty() || pendingSpace
            } else {
                if (pendingSpace) append(' ')
                pendingSpace = false
                append(c)
            }
        }
    }.trim()

    /** Cuts to at most [n] chars without splitting a surrogate pair. */
    internal fun cut(text: String, n: Int): String =
        if (text.length <= n) text else text.substring(0, if (n > 0 && text[n - 1].isHighSurrogate()) n - 1 else n).trim()

    // Lowercased label → service, used by [tencia].
    val DEFAULT_LABELS: Map<String, String> by lazy {
        buildMap<String, String> {
            CallCounterpartNames.services.filter { it != "unknown" }
                .forEach { put(CallCounterpartNames.labelOf(it).lowercase(), it) }
            mapOf(
                "phone" to "phone", "call" to "unknown",
                "kakaotalk" to "kakao", "zalo" to "zalo",
                "whatsapp" to "whatsapp", "wechat" to "wechat",
                "telegram" to "telegram", "line" to "line",
                "viber" to "viber",
                "messenger" to "messenger",
                "facebook messenger" to "messenger", "signal" to "signal",
                "skype" to "skype", "slack" to "slack",
                "google meet" to "meet", "meet" to "meet",
                "hangouts" to "hangouts", "zoom" to "zoom",
                "통화" to "unknown",
            ).forEach { (k, v) -> putIfAbsent(k, v) }
        }
    }
}
