package com.valraro.relay.logic

/**
 * Decides whether a Drive file is the copy of a local file: by id or stamp,
 * size, and the md5 Drive returns with every listing.
 *
 * Pure: [existing] takes the local md5 as a lambda and [query] is a string.
 */
object DriveCopy {
    /** App property holding the part id, written at upload. */
    const val PART_KEY = "tenciaPart"

    /** App property on merged files only: the merged tag. */
    const val MERGED_KEY = "tenciaMerged"

    const val GEN_KEY = "tenciaGen"

    /**
     * The tag of a merged call: the number of generations, then the
     * generations in the given order.
     */
    fun mergedTag(gens: List<Long>): String {
        // The count and the list order are both part of the tag: [1,2] gives "2:1,2", while [2,1]
        // gives a different tag.
        return "${gens.size}:${gens.joinToString(",")}"
    }

    /** A Drive file reduced to the fields the decision actually reads. */
    data class Remote(
        val id: String,
        val size: Long,
        val md5: String?,
        val trashed: Boolean,
        /** The [PART_KEY] stamp. Null for files without one. */
        val part: String? = null,
        /** The file name. */
        val name: String? = null,
        /** The [MERGED_KEY] stamp. Null for parts and unstamped files. */
        val merged: String? = null,
    )

    /**
     * Did a Drive write produce the file it meant to? The remote must have
     * [expectedId], not be trashed, match [localSize], and carry an md5 equal
     * (ignoring case) to [localMd5]. Any missing piece fails the check.
     */
    fun confirms(remote: Remote?, expectedId: String, localSize: Long, localMd5: () -> String?): Boolean {
        val r = remote ?: return false
        if (expectedId.isBlank()) return false
        if (r.id != expectedId || r.trashed || localSize <= 0L || r.size != localSize) return false

        val recorded = r.md5?.takeIf { it.isNotBlank() } ?: return false
        /**
         * The local md5 is computed last, only once id, trash state, size and the remote md5 have
         * passed.
         */
        val local = localMd5()?.takeIf { it.isNotBlank() } ?: return false
        return recorded.equals(local, ignoreCase = true)
    }

    /**
     * The Drive search for a part: by its [PART_KEY] stamp, or by [name] when
     * one is given.
     */
    fun query(partId: String, name: String): String {
        // escape doubles backslashes before escaping quotes, so a quote in either value cannot
        // close the string.
        val mine = "appProperties has { key='$PART_KEY' and value='${escape(partId)}' }"
        return if (name.isBlank()) {
            "trashed = false and $mine"
        } else {
            "trashed = false and ($mine or name = '${escape(name)}')"
        }
    }

    /**
     * The existing Drive copy of this part, if any: an unmerged, untrashed
     * candidate of [localSize] with an md5, matched by part stamp or, for
     * unstamped files, by [name] — and whose md5 equals the local one.
     */
    fun existing(
        candidates: List<Remote>,
        partId: String,
        name: String,
        localSize: Long,
        localMd5: () -> String?,
    ): Remote? {
        if (localSize <= 0L) return null

        // Merged files never count as a part's copy. Name matching applies only to unstamped
        // files, so a file stamped for another part is never taken.
        val live = candidates.filter {
            it.merged == null && it.trashed.not() && it.id.isNotBlank()
                && it.size == localSize && it.md5.isNullOrBlank().not()
                && (it.part == partId || (it.part == null && name.isNotBlank() && it.name == name))
        }
        // Returning here skips hashing the local file when nothing could match.
        if (live.isEmpty()) return null

        val local = localMd5()?.takeIf { it.isNotBlank() } ?: return null
        // When several candidates share the md5, the first in list order wins.
        return live.firstOrNull { it.md5.equals(local, ignoreCase = true) }
    }

    /**
     * The existing merged file: untrashed, stamped with [firstPartId] and
     * [tag], non-empty and carrying an md5. Needs no local file.
     */
    fun existingMerged(candidates: List<Remote>, firstPartId: String, tag: String): Remote? =
        candidates.firstOrNull {
            // The tag must match exactly, so a merge of other generations, or of the same ones in
            // another order, is not reused.
            it.trashed.not() && it.id.isNotBlank() && it.part == firstPartId
                && it.merged == tag && it.size > 0L && it.md5.isNullOrBlank().not()
        }

    /** Escapes backslashes and single quotes for a Drive query string. */
    fun escape(value: String): String = value.replace("\\", "\\\\").replace("'", "\\'")
}
