package com.valraro.relay.logic

/**
 * The bookkeeping keys written by the backup code, centralised so the key formats live in one place.
 */
object BackupMarks {

    /**
     * Google Drive backup keys.
     *  - `size:<id>` = size; `mg:<id>` = generation; `fid:<id>` = Drive file id; `old:<id>` = old-session mark.
     *  - `mrg:<id>` = merged mark with value "<size>:<md5>".
     */
    object Drive {
        const val DONE = "done"
        const val OLD_PREFIX = "old:"
        private const val FILE_ID_PREFIX = "fid:"

        fun size(partId: String) = "size:$partId"
        fun gen(partId: String) = "mg:$partId"
        fun fileId(partId: String) = "$FILE_ID_PREFIX$partId"
        fun isFileIdKey(key: String) = key.startsWith(FILE_ID_PREFIX)
        fun old(sessionId: String) = "$OLD_PREFIX$sessionId"

        /** `mrg:<id>` — merged mark. */
        fun merged(partId: String) = "mrg:$partId"
        /**
         * parseMerged splits at the first colon, so the size must come first and the md5 part may
         * hold further colons.
         */
        fun mergedValue(size: Long, md5: String) = "$size:$md5"

        /** Parses "<size>:<md5>"; null if missing, malformed, size not positive, or md5 blank. */
        fun parseMerged(value: String?): Pair<Long, String>? {
            if (value == null) return null
            val colon = value.indexOf(':')
            // colon <= 0 rejects both a missing colon (-1) and an empty size part.
            if (colon <= 0) return null
            // e.g. "1024:abc" -> (1024, "abc"); "0:abc", "-5:abc" and "x:abc" -> null.
            val size = value.substring(0, colon).toLongOrNull()?.takeIf { it > 0L } ?: return null
            val md5 = value.substring(colon + 1).takeIf { it.isNotBlank() } ?: return null
            return size to md5
        }

        /** Every per-part Drive key. */
        fun partKeys(partId: String): List<String> = listOf(size(partId), gen(partId), fileId(partId), merged(partId))
    }

    /**
     * NAS backup keys:
     *  - `sentGen:<id>` = generation; `name:<id>` = remote name;
     *  - `remoteSize:<id>` = remote size; `oldName:<id>` = old-session mark.
     */
    object Nas {
        const val SENT = "sent"
        const val OLD_PREFIX = "oldName:"
        private const val GEN_PREFIX = "sentGen:"
        private const val NAME_PREFIX = "name:"
        private const val SIZE_PREFIX = "remoteSize:"

        fun gen(partId: String) = "$GEN_PREFIX$partId"
        fun name(partId: String) = "$NAME_PREFIX$partId"
        fun old(sessionId: String) = "$OLD_PREFIX$sessionId"
        fun isNameKey(key: String) = key.startsWith(NAME_PREFIX)
        fun remoteSize(partId: String) = "$SIZE_PREFIX$partId"

        /** Every per-part NAS key. */
        fun partKeys(partId: String): List<String> = listOf(gen(partId), name(partId), remoteSize(partId))

        /** True for any key with a NAS part or old-session prefix. */
        fun isPartKey(key: String): Boolean =
            key.startsWith(GEN_PREFIX) || key.startsWith(NAME_PREFIX) || key.startsWith(SIZE_PREFIX) || key.startsWith(OLD_PREFIX)
    }

    /**
     * The old entries to remove once the new upload is done: the non-blank entries of [old] that are
     * not in [current], or null when [newUploaded] is false (keep them).
     */
    fun oldToRemove(old: Set<String>, newUploaded: Boolean, current: Set<String>): Set<String>? {
        // null, not an empty set, so callers can tell "keep everything" from "nothing to remove".
        if (!newUploaded) return null
        // Entries still in use are kept; e.g. old {a, b} with current {b} -> {a}.
        return old.filter { it.isNotBlank() && it !in current }.toSet()
    }
}
