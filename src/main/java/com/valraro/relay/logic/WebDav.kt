package com.valraro.relay.logic

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone

/**
 * Pure WebDAV protocol helpers.
 *
 * These functions turn raw HTTP status codes and XML response bodies into the
 * small vocabulary the rest of the app works in.
 */
object WebDav {

    /**
     * The metadata for one child of a listed folder.
     *
     * @property size content length in bytes, or `-1` if absent or invalid.
     * @property modified HTTP date parsed to epoch millis, or `0` if absent or
     *   unparseable, so 0 means "unknown", not "the epoch".
     * @property etag the entity tag, or null if the server sent none.
     */
    data class Entry(
        val name: String,
        val size: Long,
        val modified: Long,
        val etag: String?,
    )

    /** Outcome of an HTTP status code, see [classify]. */
    enum class Result {
        OK,             // 2xx
        NEED_FOLDER,    // 404/409 — target folder missing
        AUTH,           // 401 — credentials rejected
        FORBIDDEN,      // 403
        NO_SPACE,       // 507
        OTHER,
    }

    fun classify(code: Int): Result = when (code) {
        in 200..299 -> Result.OK
        401 -> Result.AUTH
        403 -> Result.FORBIDDEN
        404, 409 -> Result.NEED_FOLDER
        507 -> Result.NO_SPACE
        else -> Result.OTHER
    }

    /** Whether [result] means the target folder does not exist yet. */
    fun needsFolder(result: Result): Boolean = result == Result.NEED_FOLDER

    /**
     * Picks a filename that is not in [exists]. `41.jpg` becomes `41 (2).jpg`,
     * then `41 (3).jpg`, and so on.
     */
    fun uniqueName(desired: String, exists: Set<String>): String {
        if (desired !in exists) return desired
        val dot = desired.lastIndexOf('.')
        val stem = if (dot > 0) desired.substring(0, dot) else desired
        val ext = if (dot > 0) desired.substring(dot) else ""
        var n = 2
        var candidate: String
        do {
            candidate = "$stem ($n)$ext"
            n++
        } while (candidate in exists)
        return candidate
    }

    /** `Authorization` header value for HTTP Basic auth. */
    fun basicAuth(user: String, password: String): String {
        val raw = "$user:$password".toByteArray(Charsets.UTF_8)
        return "Basic " + Base64.getEncoder().encodeToString(raw)
    }

    /**
     * Splits a remote path into the folder names that must be created for the
     * file to live there, trimmed and without empty ones.
     */
    fun folderSegments(path: String): List<String> =
        path.split('/').map { it.trim() }.filter { it.isNotEmpty() }

    /** Base-URL normalization: trims whitespace, then trailing characters. */
    fun trimBase(base: String): String = base.trim().trimEnd('/')

    // XML is parsed with small regexes rather than an XML parser.
    private const val NS = "(?:[A-Za-z_][\\w.-]*:)?"
    private val TAG_OPTIONS = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)

    // XML comments are stripped before anything else is read.
    private val xmlComment = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)

    private fun tag(name: String) = Regex("<$NS" + name + "(?:\\s[^>]*)?>(.*?)</$NS" + name + "\\s*>", TAG_OPTIONS)
    private val responseTag = tag("response")
    private val hrefTag = tag("href")
    private val propstatTag = tag("propstat")
    private val statusTag = tag("status")
    private val resourceTypeTag = tag("resourcetype")

    /**
     * Self-closing too. A server may write the short form —
     * `<D:resourcetype><D:collection/></D:resourcetype>` — and matching only the
     * `<x>...</x>` pair would miss it, counting the folder itself as a file.
     */
    private val collectionTag = Regex("""<(?:[A-Za-z_][\w.-]*:)?collection(?:\s[^>]*)?/?>""", RegexOption.IGNORE_CASE)
    private val lengthTag = tag("getcontentlength")
    private val modifiedTag = tag("getlastmodified")
    private val etagTag = tag("getetag")
    private val statusCode = Regex("""HTTP/\S+\s+(\d{3})""", RegexOption.IGNORE_CASE)
    private val schemeAuthority = Regex("""^[A-Za-z][A-Za-z0-9+.-]*://[^/]*""")
    private val xmlEntity = Regex("""&(amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9A-Fa-f]+);""")

    /**
     * Parses a Depth-1 `PROPFIND` multistatus response into the files directly
     * inside [basePath].
     *
     * The folder's own row, collections and entries with a non-2xx status are
     * skipped, as is any entry without an href or a usable name. See [Entry].
     */
    @Throws(IOException::class)
    fun parseMultistatus(xml: String, basePath: String): List<Entry> {
        val body = xmlComment.replace(xml, "")
        // Segments of the requested folder itself, to withhold its own row.
        val base = segments(pathOf(basePath), base = null)
        val entries = ArrayList<Entry>()
        for (response in responseTag.findAll(body)) {
            val block = response.groupValues[1]
            val href = hrefTag.find(block)?.groupValues?.get(1) ?: continue
            val path = xmlText(href).trim()

            // Skip a response whose own status, outside any propstat, is not 2xx.
            val status = statusTag.find(propstatTag.replace(block, ""))?.groupValues?.get(1)
            if (status != null && !ok(status)) continue

            // Only properties from propstats without a status or with a 2xx one.
            val props = propstatTag.findAll(block)
                .map { it.groupValues[1] }
                .filter { ps -> statusTag.find(ps)?.groupValues?.get(1)?.let { ok(it) } ?: true }
                .joinToString("\n")

            val resolved = pathOf(path)
            // A collection is recognized by a trailing slash on its href or by
            // its resource type.
            if (resolved.endsWith('/')) continue
            if (resourceTypeTag.find(props)?.groupValues?.get(1)?.let { collectionTag.containsMatchIn(it) } == true) continue
            val segs = segments(resolved, base)
            if (segs.isEmpty() || segs == base) continue
            val name = segs.last()
            if (name.isBlank()) continue

            val size = lengthTag.find(props)?.groupValues?.get(1)?.trim()
                ?.toLongOrNull()?.takeIf { it >= 0 } ?: -1L
            val modified = httpDate(modifiedTag.find(props)?.groupValues?.get(1)?.let(::xmlText))
            val etag = etagTag.find(props)?.groupValues?.get(1)
                ?.let(::xmlText)?.trim()
                ?.let { if (it.startsWith("W/", ignoreCase = true)) it.substring(2).trim() else it }
                ?.trim('"')
                ?.takeIf { it.isNotEmpty() }
            entries.add(Entry(name, size, modified, etag))
        }
        return entries
    }

    private fun ok(status: String): Boolean =
        statusCode.find(status.trim())?.groupValues?.get(1)?.toIntOrNull()?.let { it in 200..299 } ?: false

    /** Reduces an `href` to its path component: no scheme, no host, no query. */
    private fun pathOf(href: String): String {
        var path = href.trim()
        schemeAuthority.find(path)?.let {
            path = path.substring(it.range.last + 1)
            if (!path.startsWith("/")) path = "/$path"
        }
        return path.substringBefore('#').substringBefore('?')
    }

    /**
     * Splits a path into its percent-decoded segments and collapses `.` and
     * `..`, so two spellings of one folder compare equal.
     *
     * A path not starting with `/` is resolved against [base], if given.
     */
    private fun segments(path: String, base: List<String>?): List<String> {
        val out = ArrayList<String>()
        if (!path.startsWith("/") && base != null) out.addAll(base)
        for (raw in path.split('/')) {
            if (raw.isEmpty()) continue
            val seg = percentDecode(raw)
            when (seg) {
                "." -> Unit
                ".." -> if (out.isNotEmpty()) out.removeAt(out.lastIndex)
                else -> out.add(seg)
            }
        }
        return out
    }

    /**
     * Decodes percent-escapes as UTF-8. A `%` not followed by two hex digits is
     * kept as it is.
     */
    internal fun percentDecode(s: String): String {
        if ('%' !in s) return s
        val bytes = ByteArrayOutputStream(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%') {
                val hi = if (i + 2 < s.length) hex(s[i + 1]) else -1
                val lo = if (i + 2 < s.length) hex(s[i + 2]) else -1
                if (hi >= 0 && lo >= 0) {
                    bytes.write(hi * 16 + lo)
                    i += 3
                    continue
                }
                bytes.write('%'.code)
                i++
                continue
            }
            val run = s.indexOf('%', i).let { if (it < 0) s.length else it }
            val chunk = s.substring(i, run).toByteArray(Charsets.UTF_8)
            bytes.write(chunk, 0, chunk.size)
            i = run
        }
        return String(bytes.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Resolves XML entity and numeric character references. A reference that
     * does not decode to a valid code point is left exactly as sent.
     */
    internal fun xmlText(s: String): String {
        if ('&' !in s) return s
        return xmlEntity.replace(s) { match ->
            when (val name = match.groupValues[1]) {
                "amp" -> "&"
                "lt" -> "<"
                "gt" -> ">"
                "quot" -> "\""
                "apos" -> "'"
                else -> {
                    val code = when (name[1]) {
                        'x', 'X' -> name.substring(2).toIntOrNull(16)
                        else -> name.substring(1).toIntOrNull()
                    }
                    // Anything that is not a valid, non-surrogate code point is
                    // left exactly as it was sent.
                    when {
                        code == null || code <= 0 ||
                            !Character.isValidCodePoint(code) ||
                            code in Char.MIN_SURROGATE.code..Char.MAX_SURROGATE.code -> match.value
                        else -> String(Character.toChars(code))
                    }
                }
            }
        }
    }

    /** Strict HTTP-date parsing in GMT; 0 if absent, unparseable or not after the epoch. */
    private fun httpDate(text: String?): Long {
        if (text == null) return 0
        val t = text.trim()
        if (t.isEmpty()) return 0
        return runCatching {
            val fmt = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("GMT")
            }
            // `parse` stops at characters it does not understand, so require
            // that the whole string was consumed.
            val pos = ParsePosition(0)
            val date = fmt.parse(t, pos) ?: return 0
            if (pos.index != t.length) return 0
            date.time.takeIf { it > 0 } ?: 0L
        }.getOrDefault(0L)
    }

    private fun hex(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }
}
