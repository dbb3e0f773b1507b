package com.valraro.relay.logic

import java.util.Locale

/**
 * Plus audio client contract: accepted format, declared duration, upload size
 * bound and upload-header projection.
 */
internal object PlusAudio {

    /** The only formats Plus audio may travel as. */
    const val M4A = "m4a"
    const val AMR = "amr"

    /**
     * The format a part set uploads as: a single part must be m4a or amr;
     * anything else yields null. Case and whitespace are normalized by
     * trim + lowercase; an EMPTY set yields null.
     */
    fun format(extensions: List<String>): String? {
        val normalized = extensions.map { it.trim().lowercase() }
        // Checked after mapping; mapping keeps the size, so an empty input list yields null.
        if (normalized.isEmpty()) return null
        if (normalized.size == 1) {
            val only = normalized[0]
            return if (only == M4A || only == AMR) only else null
        }
        // More than one part is accepted only when every part is m4a; a single
        // amr part anywhere rules the whole set out.
        return if (normalized.all { it == M4A }) M4A else null
    }

    /**
     * The declared duration in whole seconds, rounded UP. Null for
     * non-positive durations or durations over [MAX_SECONDS]. A positive
     * duration below one second is declared as 1.
     */
    fun declaredSeconds(durationMs: Long): Int? {
        if (durationMs <= 0) return null
        // Ceiling division on milliseconds: 1 ms gives 1, 1000 ms gives 1, 1001 ms gives 2
        // seconds.
        val rounded = (durationMs + 999) / 1000
        // The bound is checked while still a Long, so the following toInt never narrows a value
        // above MAX_SECONDS.
        if (rounded > MAX_SECONDS) return null
        return rounded.toInt().coerceAtLeast(1)
    }

    /** Upload size bound rate: 128 kbps = 16 KB/s, plus a fixed slack for
     *  container overhead. */
    const val UPLOAD_BYTES_PER_SECOND = 16_000L
    /**
     * Example bound: 60 seconds allows 60 × 16,000 + 1,000,000 = 1,960,000 bytes; zero bytes never
     * fits.
     */
    const val UPLOAD_SLACK_BYTES = 1_000_000L

    /**
     * True when [bytes] is positive and fits the upload bound for [seconds]
     * of audio.
     */
    fun fitsUpload(bytes: Long, seconds: Int): Boolean =
        bytes in 1L..(seconds.toLong() * UPLOAD_BYTES_PER_SECOND + UPLOAD_SLACK_BYTES)

    /** The upload headers after projection: `content-type` is split out,
     *  `content-length` and the hop-by-hop/framing headers are dropped, and
     *  everything else passes unchanged. */
    data class UploadHeaders(val contentType: String?, val others: List<Pair<String, String>>)

    fun uploadHeaders(headers: Map<String, String>): UploadHeaders {
        var contentType: String? = null
        val others = ArrayList<Pair<String, String>>()
        for ((name, value) in headers) {
            // Names match after trim and lowercase, so "Content-Type " is split out too.
            // Passed-through headers keep their original name and value. If several keys normalize
            // to content-type, the last one iterated wins.
            when (name.trim().lowercase()) {
                "content-type" -> contentType = value
                "content-length", "transfer-encoding", "connection", "host" -> {}
                else -> others += name to value
            }
        }
        return UploadHeaders(contentType, others)
    }

    /** Upper bound on the declared duration, in seconds (4 hours). */
    const val MAX_SECONDS = 14_400
}
