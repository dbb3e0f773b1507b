package com.valraro.relay.logic

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The Drive REST list call + response parsing, kept as pure functions: [path] builds the
 * list-request path relative to the caller's base URL and [parse] reads one response page.
 * No `org.json` / android deps — [MiniJson] — so it's JVM unit-testable.
 */
object DriveListing {
    /** The listing query: not trashed, not a folder. */
    fun query(): String =
        "trashed = false and mimeType != '$FOLDER_MIME'"

    const val FOLDER_MIME = "application/vnd.google-apps.folder"
    /** appProperties key naming the file this one is a sidecar of. */
    const val SIDECAR_KEY = "tenciaSidecar"

    /** The listing's `fields` mask: what [file] reads plus the page token. */
    const val FIELDS =
        "nextPageToken,files(id,name,size,md5Checksum,modifiedTime,parents,mimeType,appProperties)"

    /** List-request path (relative to the base URL). The page token is URL-encoded because
     * it rides in a query value; an empty token is left out. */
    fun path(pageToken: String? = null, pageSize: Int = 1000): String = buildString {
        append("files?q=").append(encode(query()))
        append("&spaces=drive&pageSize=").append(pageSize)
        append("&fields=").append(encode(FIELDS))
        // The first page sends no pageToken parameter at all.
        if (!pageToken.isNullOrEmpty()) append("&pageToken=").append(encode(pageToken))
    }

    /** One response page; null when the JSON isn't an object or has no `files` list.
     * Entries that aren't objects or lack an id/name are skipped. */
    fun parse(json: String): Page? {
        val root = MiniJson.obj(json) ?: return null
        val files = root["files"] as? List<*> ?: return null
        val parsed = files.mapNotNull { (it as? Map<*, *>)?.let(::file) }
        // A blank token is treated as no token, which means this is the last page.
        val next = (root["nextPageToken"] as? String)?.takeIf { it.isNotBlank() }
        return Page(parsed, next)
    }

    data class File(
        val id: String,
        val name: String,
        val size: Long,               // -1 when unknown
        val md5: String?,             // Drive's content md5, lowercased hex; null when absent
        val modified: Long,           // modifiedTime as epoch millis; 0 when absent/unparsable
        val parents: List<String>,
        val mimeType: String,
        /** The `tenciaPart` appProperty. */
        val part: String?,
        /** The `tenciaSidecar` appProperty — whose sidecar this file is. */
        val sidecarOf: String?,
        /** Whether the `tenciaMerged` appProperty is set. */
        val merged: Boolean,
    )
    data class Page(val files: List<File>, val next: String?)

    /** Whether a listed file can be imported: no folders, no native Google-apps types, and
     * no unknown sizes. */
    fun importable(f: File): Boolean =
        f.mimeType != FOLDER_MIME && !f.mimeType.startsWith("application/vnd.google-apps.")
                && f.size >= 0L

    /**
     * Convert one listing record into the import DTO. `pairKey` is the `tenciaPart`
     * appProperty, else the `tenciaSidecar` one; `folder` is the first parent, or ""
     * when there is none.
     */
    fun toImportFile(f: File): ImportFile = ImportFile(
        key = f.id, name = f.name, size = f.size,
        modified = f.modified, md5 = f.md5,
        pairKey = f.part ?: f.sidecarOf,
        folder = f.parents.firstOrNull().orEmpty(),
    )

    /** A top-level string field, or null when it's absent/wrong-typed/blank. */
    private fun fileStr(m: Map<*, *>, key: String): String? {
        val v = m[key] as? String ?: return null
        return v.takeIf { it.isNotBlank() }
    }

    private fun file(o: Map<*, *>): File? {
        val id = fileStr(o, "id") ?: return null
        val name = fileStr(o, "name") ?: return null
        // Only a String or a Long is read here. Any other value type counts as unknown size.
        val size = when (val s = o["size"]) {        // absent or negative → -1 (unknown)
            is String -> s.trim().toLongOrNull()
            is Long -> s
            else -> null
        }?.takeIf { it >= 0L } ?: -1L
        val props = o["appProperties"] as? Map<*, *>
        // The value is lowercased so it matches lowercase hex whatever case was sent.
        val md5 = fileStr(o, "md5Checksum")?.lowercase()?.trim()
        val modified = rfc3339(o["modifiedTime"] as? String)
        // Blank or non-string parents are dropped, so toImportFile's first parent is always
        // non-blank.
        val parents = (o["parents"] as? List<*>).orEmpty()
            .mapNotNull { (it as? String)?.takeIf(String::isNotBlank) }
        // A missing mimeType becomes "". importable() then treats the file as neither a folder nor
        // a Google-apps type.
        val mime = o["mimeType"] as? String ?: ""
        return File(id, name, size, md5, modified, parents, mime,
            part = fileProp(props, DriveCopy.PART_KEY),
            sidecarOf = fileProp(props, SIDECAR_KEY),
            merged = fileProp(props, DriveCopy.MERGED_KEY) != null)
    }

    private fun fileProp(props: Map<*, *>?, key: String): String? {
        val v = props?.get(key) as? String ?: return null
        return v.takeIf { it.isNotBlank() }
    }

    /** RFC-3339 → epoch millis ("2026-07-04T10:00:00Z", with optional fractional seconds).
     * A malformed value, an impossible date/time, an offset beyond ±23:59 or a result that
     * isn't positive yields 0. The civil date/time is parsed by a non-lenient
     * [SimpleDateFormat], so impossible dates are rejected rather than rolled over. */
    internal fun rfc3339(text: String?): Long {
        val trimmed = text?.trim() ?: return 0L
        val m = rfc3339Pattern.matchEntire(trimmed) ?: return 0L
        val g = m.groupValues
        val ms = runCatching {
            // A new formatter is made on each call because SimpleDateFormat keeps mutable parse
            // state.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse("${g[1]} ${g[2]}")?.time
        }.getOrNull() ?: return 0L
        // No fraction leaves g[3] empty, which pads to "000" (0 ms). Extra digits are cut off, not
        // rounded, so ".123456789" gives 123 ms.
        val fracMs = g[3].padEnd(3, '0').take(3).toLong()       // ".5" → 500ms
        val offsetMs = when {
            // When Z/z did not match, the regex guarantees that groups 5–7 hold the sign and
            // offset digits.
            g[4].isNotEmpty() -> 0L                   // Z / z
            else -> {
                val h = g[6].toInt(); val min = g[7].toInt()
                // The pattern accepts any two digits, so the range is checked here. The early
                // return makes the whole result 0.
                if (h > 23 || min > 59) return 0L
                val sign = if (g[5] == "-") -1L else 1L
                sign * (h * 60L + min) * 60_000L
            }
        }
        // The offset is subtracted to get UTC. For example, "10:00:00+02:00" is 08:00Z, so
        // 7_200_000 ms is taken off.
        val epoch = ms + fracMs - offsetMs
        // Instants at or before the epoch read as 0, the same as an absent time.
        return if (epoch > 0) epoch else 0L
    }

    /**
     * `YYYY-MM-DD{T|t| }HH:MM:SS[.fraction]` (fraction of at most nine digits) followed by
     * `Z`/`z` or a `±HH:MM`/`±HHMM` offset.
     */
    private val rfc3339Pattern = Regex(
        """^(\d{4}-\d{2}-\d{2})[Tt ](\d{2}:\d{2}:\d{2})(?:\.(\d{1,9}))?(?:([Zz])|([+-])(\d{2}):?(\d{2}))$"""
    )

    /** URL-encode a query/fields value (space → `%20`, not `+`). */
    private fun encode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
