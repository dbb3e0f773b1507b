package com.valraro.relay.logic

/**
 * Validation and limits for free-text call-recording notes.
 *
 * A pure, UI-free helper (no Compose/Android deps), testable on the JVM.
 */
object RecordingNote {
    /** Maximum note length (after cleaning). */
    const val MAX_CHARS = 2_000

    /**
     * Cleans a user-entered note for storage, or returns null to mean "no note".
     *
     * Normalizes CRLF and CR to LF and tabs to a space, trims trailing whitespace per line,
     * collapses runs of blank lines to a single blank line, and trims leading/trailing whitespace.
     * Rejects control characters other than LF, and any result over [MAX_CHARS].
     */
    fun clean(raw: String?): String? {
        val normalized = (raw ?: return null)
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace('\t', ' ')
        // This runs after the tab and CR conversion, so tabs and line breaks pass, while any other
        // control character rejects the whole note.
        if (normalized.any { it != '\n' && it.isISOControl() }) return null
        val perLine = normalized.split('\n').map { it.trimEnd() }
        val collapsed = buildList<String> {
            var emptyRun = 0
            for (line in perLine) {
                // Lines are already trimmed at the end, so whitespace-only lines count as blank,
                // and only the first blank line of each run is kept.
                if (line.isBlank()) emptyRun++ else emptyRun = 0
                if (emptyRun <= 1) add(line)
            }
        }
        val result = collapsed.joinToString("\n").trim()
        // An over-long note becomes null rather than being cut, and so does an all-whitespace
        // note.
        return result.takeIf { it.isNotEmpty() && it.length <= MAX_CHARS }
    }

    /** First non-blank line of a cleaned note, or null when absent. */
    fun firstLine(note: String?): String? {
        val cleaned = clean(note) ?: return null
        return cleaned.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
    }

    /** Whether [note] has two or more non-blank lines. */
    fun hasMoreLines(note: String?): Boolean {
        val cleaned = clean(note) ?: return false
        val meaningfulLines = cleaned.lineSequence().count { it.isNotBlank() }
        return meaningfulLines > 1
    }

    /**
     * Cleans an imported note: ISO control characters other than LF and tab become spaces,
     * then the note is truncated to [MAX_CHARS] with an ellipsis and passed through [clean].
     */
    fun fromImport(raw: String?): String? {
        if (raw == null) return null
        val sanitized = buildString(raw.length) {
            for (c in raw
                .replace("\r\n", "\n")
                .replace('\r', '\n')) {
                // Control characters become spaces here, so clean does not reject the imported
                // note for them.
                append(if (c == '\n' || c == '\t' || !c.isISOControl()) c else ' ')
            }
        }.trim()
        val bounded = if (sanitized.length <= MAX_CHARS) {
            sanitized
        } else {
            // The cut is one under the limit to leave room for the single-character ellipsis.
            ImportNames.cut(sanitized, MAX_CHARS - 1) + "\u2026"
        }
        return clean(bounded)
    }
}
