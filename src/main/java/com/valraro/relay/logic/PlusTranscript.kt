package com.valraro.relay.logic

/**
 * The testable half of the local transcript, kept free of `android.*` so the labelling,
 * search and formatting can be checked without a device.
 *
 * Talker labels are bounded to ME / OTHER, and unlabelled speech is shown without a label.
 */
object PlusTranscript {

    const val FOLDED_SEGMENTS = 8

    // Summary status values as they arrive on the wire.
    const val SUMMARY_OK = "ok"
    const val SUMMARY_QUOTA = "quota"
    const val SUMMARY_FAILED = "failed"
    const val SUMMARY_NOT_REQUESTED = "not_requested"

    /** The two people who can speak in a call, and nobody else. */
    enum class Speaker { ME, OTHER }

    /**
     * Maps a sidecar wire value to the closed talker alphabet.
     *
     * Anything we do not recognise resolves to null.
     */
    fun speakerOf(wire: String?): Speaker? =
        when (wire?.trim()?.lowercase()) {
            "caller_me", "me", "local", "self" -> Speaker.ME
            "counterpart", "other", "them", "remote" -> Speaker.OTHER
            else -> null
        }

    /**
     * Both wire values are accepted by speakerOf, so a speaker survives a round trip.
     */
    fun speakerWire(s: Speaker): String = if (s == Speaker.ME) "me" else "other"

    /** m:ss for short items and h:mm:ss once past the hour. */
    fun clock(seconds: Double): String {
        // NaN and negatives show as 0:00, and fractions are truncated, so 3725.9 seconds gives
        // "1:02:05".
        val total = if (seconds.isNaN() || seconds < 0.0) 0L else seconds.toLong()
        val h = total / 3600
        val m = total / 60 % 60
        val s = total % 60
        return if (h > 0) {
            "%d:%02d:%02d".format(java.util.Locale.ROOT, h, m, s)
        } else {
            "%d:%02d".format(java.util.Locale.ROOT, m, s)
        }
    }

    data class Segment(
        val startS: Double,
        val endS: Double,
        val text: String,
        val speaker: Speaker? = null,
    )

    data class Result(
        val language: String,
        val durationS: Double,
        val text: String,
        val segments: List<Segment>,
        /** Null when no summary was produced. */
        val summary: String?,
        val todos: List<String>,
        val facts: List<String>,
        val summaryStatus: String,
        val createdAtMs: Long,
        /** Indexes of the to-dos marked done. */
        val todosDone: Set<Int> = emptySet(),
    ) {
        /**
         * True when even one segment carries a speaker, while the rest may still be unlabelled.
         */
        val hasSpeakers: Boolean get() = segments.any { it.speaker != null }
    }

    enum class SummaryNote { NONE, QUOTA, FAILED }

    fun summaryNote(r: Result): SummaryNote = when {
        // A present summary wins over any status, so a stored summary never shows a quota or
        // failure note.
        r.summary != null -> SummaryNote.NONE
        r.summaryStatus == SUMMARY_QUOTA -> SummaryNote.QUOTA
        r.summaryStatus == SUMMARY_FAILED -> SummaryNote.FAILED
        else -> SummaryNote.NONE
    }

    /**
     * One line per non-blank segment, falling back to the whole text when there are none.
     * Unlabelled speech is unprefixed, never guessed to a side.
     */
    fun plainText(r: Result, me: String, other: String): String {
        val segs = r.segments.filter { it.text.isNotBlank() }
        // With no usable segments the full text is used, trimmed, and an empty text gives an empty
        // string.
        if (segs.isEmpty()) return r.text.trim()
        return segs.joinToString("\n") { s ->
            val who = when (s.speaker) {
                Speaker.ME -> "$me: "
                Speaker.OTHER -> "$other: "
                null -> ""
            }
            "${clock(s.startS)} $who${s.text.trim()}"
        }
    }

    /** What the library search runs over: text, summary, to-dos and facts. */
    fun searchText(r: Result): String =
        (listOf(r.text) + listOfNotNull(r.summary) + r.todos + r.facts).joinToString(" ")

    /** Marks the to-do at [index] done or not done; an index out of range leaves [r] unchanged. */
    fun toggleTodo(r: Result, index: Int, done: Boolean): Result {
        if (index < 0 || index >= r.todos.size) return r
        return r.copy(todosDone = if (done) r.todosDone + index else r.todosDone - index)
    }

    /** Drops done indexes that no longer point at a to-do. */
    fun cleanDone(done: Collection<Int>, todos: Int): Set<Int> =
        done.filter { it >= 0 && it < todos }.toSet()
}
