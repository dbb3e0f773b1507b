package com.valraro.relay.logic

import java.security.MessageDigest
import java.util.UUID

/**
 * Decides whether an incoming import candidate is a call we already have.
 *
 * Every key is namespaced (`q:` / `c:` / `m:`) so one set holds them all.
 */
object ImportDedupe {

    /** What the known-call index offers a new candidate to compare against. */
    data class Existing(val startedAt: Long, val size: Long)

    /**
     * A single verdict stands for the whole candidate; the checks in verdict decide which one it
     * gets.
     */
    enum class Verdict { NEW, DUPLICATE }

    /**
     * Quick key from name, size and modification time, without reading the file.
     */
    fun quickKey(name: String, size: Long, modified: Long): String =
        "q:" + sha256Hex("${name.lowercase()}|$size|$modified".toByteArray()).take(32)

    /** Content key from a SHA-256 hex digest. */
    fun contentKey(sha256Hex: String): String = "c:$sha256Hex"

    /** MD5 key, lowercased. */
    fun md5Key(md5Hex: String): String = "m:${md5Hex.lowercase()}"

    /** Deterministic session id: re-importing the same file resolves to the same id. */
    fun sessionIdFor(sha256Hex: String): String =
        UUID.nameUUIDFromBytes("tencia-import:$sha256Hex".toByteArray()).toString()

    /** Whether an existing row has the same size and a start time within the match window. */
    fun sameCall(
        startedAt: Long,
        size: Long,
        precisionMs: Long,
        existing: Collection<Existing>,
    ): Boolean {
        // A row without a start time, size, or row to compare against decides nothing
        if (startedAt <= 0L || size <= 0L || existing.isEmpty()) return false
        // The match window is at least one second
        val slop = maxOf(precisionMs, 1_000L)
        // The size must match exactly. The window accepts existing starts from 1s before to slop
        // after. For startedAt 10_000 and precision 500, the window is [9_000, 11_000).
        return existing.any {
            it.size == size && it.startedAt >= startedAt - 1_000L && it.startedAt < startedAt + slop
        }
    }

    /**
     * Decides a candidate's fate from its keys: a duplicate when all of its
     * (non-empty) [quickKeys] or any of its [contentKeys] are [known], or when
     * [sessionExists] or [sameCallInList] is set.
     */
    fun verdict(
        quickKeys: List<String>,
        contentKeys: List<String>?,
        known: Set<String>,
        sessionExists: Boolean = false,
        sameCallInList: Boolean = false,
    ): Verdict {
        // The isNotEmpty guard is needed because all() is true on an empty list. Without it, a
        // candidate with no quick keys would always be a duplicate.
        if (quickKeys.isNotEmpty() && quickKeys.all { it in known }) return Verdict.DUPLICATE
        // A null list means content keys were not computed, so this check is skipped.
        if (contentKeys?.any { it in known } == true) return Verdict.DUPLICATE
        if (sessionExists || sameCallInList) return Verdict.DUPLICATE
        return Verdict.NEW
    }

    /**
     * Two lowercase hex digits per byte give 64 characters; quickKey keeps the first 32.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** How a run went. */
    data class Summary(val imported: Int = 0, val duplicates: Int = 0, val unreadable: Int = 0) {
        /**
         * Adds field by field so per-folder or per-batch summaries can be folded into one.
         */
        operator fun plus(o: Summary) = Summary(
            imported + o.imported,
            duplicates + o.duplicates,
            unreadable + o.unreadable,
        )

        val total: Int get() = imported + duplicates + unreadable
    }
}
