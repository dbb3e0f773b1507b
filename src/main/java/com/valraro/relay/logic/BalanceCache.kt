package com.valraro.relay.logic

/**
 * Naming and reuse decisions for the cached balanced copy of a source. Naming
 * is one derivation: {copyId}.balance-v{version}.m4a, .part while building,
 * .json descriptor, so partial-file sweep, expiry and legacy cleanup all key
 * off the same shape.
 */
object BalanceCache {
    /** Current cache version; it is part of every file name, so files of
     *  earlier versions are recognized by name alone. */
    const val VERSION = 2

    /** Default number of days a copy is kept, see [expired]. */
    const val KEEP_DAYS = 30

    /** `{id}.balance-v{version}[.next].(m4a|json)`, optionally suffixed
     *  `.part`/`.bak`/`.new`. The version group is 1-3 digits. */
    private val nameShape = Regex(
        """[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}""" +
            """\.balance-v([0-9]{1,3})(\.next)?\.(m4a|json)(\.part|\.bak|\.new)?"""
    )

    /** Names of the copy, its descriptor and the `.next` copy for one version. */
    fun copyName(id: String, version: Int = VERSION) = "$id.balance-v$version.m4a"
    fun metaName(id: String, version: Int = VERSION) = "$id.balance-v$version.json"
    fun nextName(id: String, version: Int = VERSION) = "$id.balance-v$version.next.m4a"

    /**
     * There are seven names per version: the copy and its .part, the descriptor with .bak and
     * .new, and the .next copy and its .part. With VERSION 2, legacyNames covers version 1 only.
     */
    fun names(id: String, version: Int = VERSION) = listOf(
        copyName(id, version), "${copyName(id, version)}.part",
        metaName(id, version), "${metaName(id, version)}.bak", "${metaName(id, version)}.new",
        nextName(id, version), "${nextName(id, version)}.part"
    )

    /** Every name the versions before [VERSION] used for [id]. */
    fun legacyNames(id: String) = (1 until VERSION).flatMap { names(id, it) }

    /** Every name any version up to and including [VERSION] could use for [id]. */
    fun ownedNames(id: String) = (1..VERSION).flatMap { names(id, it) }

    /** Whether [fileName] has the cache's shape with a version before [VERSION]. */
    fun isLegacyName(fileName: String): Boolean {
        val match = nameShape.matchEntire(fileName) ?: return false
        val version = match.groupValues[1].toIntOrNull() ?: return false
        // Version 0 and versions above VERSION match the shape but are not legacy.
        return version in 1..<VERSION
    }

    /** What the cache needs to do with the current state of one source. */
    enum class Action {
        BUILD,
        RESUME,
        REUSE,
        REBUILD,
        MISMATCH
    }

    /** The descriptor fields the decision depends on. */
    data class Stored(
        val version: Int?,
        val sourceId: String,
        val sourceSha: String,
        val level: Int,
        val ready: Boolean?,
        val uploadIdOk: Boolean
    )

    /**
     * Exactly 64 lowercase hex characters, so an uppercase digest fails and decides MISMATCH.
     */
    private val SHA = Regex("[0-9a-f]{64}")

    /** Decides what to do with a cached copy from its descriptor: no descriptor
     *  builds, another version rebuilds, and a descriptor for another source,
     *  without a valid upload id or ready flag, or a malformed [sourceSha] is a
     *  mismatch. */
    fun decide(stored: Stored?, id: String, sourceSha: String, level: Int,
               rebuildOnSourceChange: Boolean = false): Action = when {
        stored == null -> Action.BUILD
        /**
         * Checked before the source fields, so a descriptor from another version rebuilds even
         * when it names another source. A missing version also rebuilds.
         */
        stored.version != VERSION -> Action.REBUILD
        /**
         * This tests the incoming sourceSha, not the stored one. A null ready flag is a mismatch,
         * while false resumes below.
         */
        stored.sourceId != id || !stored.uploadIdOk || stored.ready == null ||
            !SHA.matches(sourceSha) -> Action.MISMATCH
        stored.sourceSha != sourceSha -> {
            // The source changed since the copy was built; only callers that
            // ask for it rebuild, the rest treat it as a mismatch.
            if (rebuildOnSourceChange) Action.REBUILD else Action.MISMATCH
        }
        // A copy built at another level carries the wrong audio.
        stored.level != level -> Action.REBUILD
        stored.ready == true -> Action.REUSE
        else -> Action.RESUME
    }

    /** Only the two actions that start a pass need a fresh upload id; REUSE and
     *  RESUME keep the existing one. */
    fun freshUploadId(action: Action): Boolean =
        action == Action.BUILD || action == Action.REBUILD

    /** The content id behind a file whose name can only be the cache's own, or
     *  null. Exact current version and unmarked `.m4a` only. */
    fun copyIdOf(fileName: String): String? {
        val match = nameShape.matchEntire(fileName) ?: return null
        // Optional groups that did not take part come back as empty strings, which the checks
        // below rely on.
        val (version, marker, extension, suffix) = match.destructured
        if (version.toIntOrNull() != VERSION || marker.isNotEmpty() ||
            extension != "m4a" || suffix.isNotEmpty()) return null
        return fileName.substringBefore(".balance-v")
    }

    /** Whether a file modified at [modifiedMs] is older than [keepDays] at
     *  [nowMs]; a zero or negative modification time never expires. */
    fun expired(modifiedMs: Long, nowMs: Long, keepDays: Int = KEEP_DAYS): Boolean =
        modifiedMs > 0 && nowMs - modifiedMs > keepDays * 86_400_000L
}
