package com.valraro.relay.logic

/**
 * Builds diagnostics report text. Pure and JVM-testable: this only caps, tails and
 * scrubs what it is handed.
 *
 * Free text routes through [redact], which masks long digit runs and the values that
 * follow personal keys.
 */
object ErrorReport {

    /** Keep-last cap per section. */
    const val MAX_LINES = 120

    /** Words that precede a personal value. */
    private val PERSONAL_KEYS = listOf("counterpart", "callee", "name", "title", "number", "phone")
    /** Either a known measurement key with its number (kept) or a run of 7+ digits (masked). */
    private val NUMBERS = Regex("((?:dur|ms|kb|peak|rms|size|bytes|pid|len|seconds|rate|bitrate|elapsed|index|shift|total|count)=\\d+)|(\\d{7,})")

    /** Masks long digit runs as `<num>` (measurement `key=number` tokens are kept) and
     * replaces the value after each personal `key=` with `<name>`. */
    fun redact(line: String): String {
        // At each position the measurement alternative is tried first, so "bytes=12345678" stays
        // whole. A bare "12345678" becomes "<num>", and 6-digit runs are kept.
        var out = NUMBERS.replace(line) { m ->
            if (m.groupValues[1].isNotEmpty()) m.value else "<num>"
        }
        // This runs after digit masking, so "number=5551234567" goes to "number=<num>" and then
        // "number=<name>". Keys match inside longer words, so "filename=" is masked too.
        for (key in PERSONAL_KEYS) {
            // key immediately followed by a value: strip the value only
            out = Regex("($key=)(\"[^\"]*\"|\\S+)").replace(out) { "${it.groupValues[1]}<name>" }
        }
        return out
    }

    /** The newest [count] lines; empty when [count] isn't positive. */
    fun tail(lines: List<String>, count: Int = MAX_LINES): List<String> =
        if (count <= 0) emptyList() else lines.takeLast(count)

    /**
     * The report text: [head] key→value rows first (scrubbed), then each section as a
     * header + its scrubbed keep-last tail; empty sections are omitted.
     */
    fun build(
        head: List<Pair<String, String>>,
        sections: List<Pair<String, List<String>>>,
    ): String = buildString {
        // Only values are redacted; keys are written as given.
        for ((k, v) in head) append(k).append(": ").append(redact(v)).append('\n')
        for ((name, lines) in sections) {
            if (lines.isEmpty()) continue
            // The count is the full section size, so "(300)" can head only 120 printed lines.
            append('\n').append(name).append(" (").append(lines.size).append(")\n")
            tail(lines).forEach { append(redact(it)).append('\n') }
        }
    }
}
