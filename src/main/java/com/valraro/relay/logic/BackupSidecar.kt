/*
 * Reads and writes small JSON sidecar records kept beside audio recordings, carrying session,
 * part, timing, service, direction, name, note, star and mark data. encode builds a map for
 * MiniJson and leaves out null, false, empty and non-positive optional fields. decode rejects the
 * whole record only for oversized text, a bad version or bad part counts, and falls back to
 * defaults for any other bad field. cubeProps reads a different layout where every value is a
 * string.
 */
package com.valraro.relay.logic

import java.util.Locale

object BackupSidecar {
    const val SUFFIX = ".tencia.json"
    const val VERSION = 1
    /**
     * Compared against text.length, so the limit counts characters, not bytes.
     */
    const val MAX_BYTES = 64 * 1024
    /**
     * Eight hours is 28,800,000 ms, and decode and cubeProps drop any mark outside 0 to this
     * value.
     */
    private const val MAX_MARK_MS = 8 * 60 * 60 * 1000L
    /**
     * Only lowercase hex matches, which is why decode lowercases the session before testing it.
     */
    private val uuid = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

    data class Meta(
        val session: String? = null,
        val part: Int = 0,
        val parts: Int = 1,
        val startedAt: Long = 0,
        val callStartedAt: Long = 0,
        val durationMs: Long = 0,
        val service: String = "unknown",
        val direction: String = "unknown",
        val name: String? = null,
        val note: String? = null,
        val starred: Boolean = false,
        val marks: List<Long> = emptyList(),
    )

    fun nameFor(audioName: String): String = ImportNames.stem(audioName) + SUFFIX

    /**
     * Lowercasing first makes the check case-insensitive, and stemOf then drops exactly
     * SUFFIX.length characters.
     */
    fun isSidecar(name: String): Boolean = name.lowercase(Locale.ROOT).endsWith(SUFFIX)

    fun stemOf(sidecarName: String): String? =
        if (isSidecar(sidecarName)) sidecarName.dropLast(SUFFIX.length) else null

    /** Shifts each part's marks by the summed durations of the parts before it. */
    fun joinMarks(parts: List<Pair<Long, List<Long>>>): List<Long> {
        // Each part's marks are shifted before its own duration is added, so parts (1000,[200])
        // and (500,[100]) give [200, 1100].
        var offset = 0L
        return parts.flatMap { (duration, marks) ->
            marks.filter { it >= 0 }.map { it + offset }.also {
                // A negative duration adds nothing, and negative marks were already dropped.
                offset += duration.coerceAtLeast(0)
            }
        }.distinct().sorted().take(200)
    }

    /**
     * A record counts as worth keeping only if it holds a user-set field or the recording is split
     * into parts.
     */
    fun worth(meta: Meta): Boolean = meta.name != null || meta.note != null ||
        meta.starred || meta.marks.isNotEmpty() || meta.parts > 1

    fun encode(meta: Meta): String = MiniJson.write(buildMap<String, Any> {
        put("tencia", VERSION)
        meta.session?.let { put("session", it) }
        put("part", meta.part); put("parts", meta.parts)
        if (meta.startedAt > 0) put("startedAt", meta.startedAt)
        if (meta.callStartedAt > 0) put("callStartedAt", meta.callStartedAt)
        if (meta.durationMs > 0) put("durationMs", meta.durationMs)
        put("service", meta.service); put("direction", meta.direction)
        meta.name?.let { put("name", it) }; meta.note?.let { put("note", it) }
        // starred and marks are written only when set, because decode already defaults them to
        // false and empty.
        if (meta.starred) put("starred", true); if (meta.marks.isNotEmpty()) put("marks", meta.marks)
    })

    /** Returns null for oversized or malformed sidecars. */
    fun decode(text: String): Meta? {
        if (text.length > MAX_BYTES) return null
        val root = MiniJson.obj(text) ?: return null
        // A version below 1, or one that is missing or not a Long, rejects the record, while any
        // higher version is accepted.
        if ((root["tencia"] as? Long ?: return null) < 1) return null
        // A missing parts value means 1, and part must fall below parts, so parts 3 allows parts 0
        // to 2.
        val parts = (root["parts"] as? Long ?: 1L).takeIf { it in 1..200 }?.toInt() ?: return null
        val part = (root["part"] as? Long ?: 0L).takeIf { it >= 0 && it < parts }?.toInt() ?: return null
        return Meta(
            session = (root["session"] as? String)?.lowercase(Locale.ROOT)?.takeIf { uuid.matches(it) },
            part = part, parts = parts,
            startedAt = decodeLong(root, "startedAt"),
            callStartedAt = decodeLong(root, "callStartedAt"),
            durationMs = decodeLong(root, "durationMs"),
            service = CallCounterpartNames.serviceOrUnknown(root["service"] as? String ?: ""),
            direction = (root["direction"] as? String)?.takeIf {
                // Any other direction becomes unknown instead of rejecting the record.
                it == "incoming" || it == "outgoing" || it == "unknown"
            } ?: "unknown",
            name = ImportNames.cleanName(root["name"] as? String),
            note = RecordingNote.fromImport(root["note"] as? String),
            starred = root["starred"] == true,
            marks = (root["marks"] as? List<*>).orEmpty()
                .filterIsInstance<Long>().filter { it in 0..MAX_MARK_MS }.distinct().sorted().take(200)
        )
    }

    /**
     * A missing, non-Long or non-positive value reads as 0, matching what encode leaves out.
     */
    private fun decodeLong(root: Map<String, Any?>, key: String) =
        (root[key] as? Long)?.takeIf { it > 0 } ?: 0L

    data class CubeProps(
        val callee: String?,
        val comment: String?,
        val starred: Boolean,
        val marks: List<Long>,
        val direction: String,
        val durationMs: Long?,
    )

    fun cubeProps(text: String): CubeProps? {
        if (text.length > MAX_BYTES) return null
        val root = MiniJson.obj(text) ?: return null
        /**
         * tlm holds space-separated millisecond values, and tokens that are not numbers are
         * skipped.
         */
        val marks = root.stringProp("tlm")?.split(' ').orEmpty()
            .mapNotNull { it.trim().toLongOrNull()?.takeIf { ms -> ms in 0..MAX_MARK_MS } }
            .distinct().sorted().take(200)
        return CubeProps(
            ImportNames.cleanName(root.stringProp("callee")),
            RecordingNote.fromImport(root.stringProp("comment")),
            root.stringProp("starred")?.trim()?.equals("true", ignoreCase = true) == true,
            marks,
            when (root.stringProp("direction")?.trim()?.lowercase(Locale.ROOT)) {
                "incoming" -> "incoming"; "outgoing" -> "outgoing"; else -> "unknown"
            },
            root.stringProp("duration")?.trim()?.toLongOrNull()
                ?.takeIf { it in 1..7 * 24 * 60 * 60 * 1000L },
        )
    }

    /**
     * Blank strings count as absent.
     */
    private fun Map<String, Any?>.stringProp(key: String) = (this[key] as? String)?.takeIf { it.isNotBlank() }
}
