package com.valraro.relay.logic

/**
 * Recording retention: which recordings to delete. Pure logic = unit-testable.
 */
object Retention {

    /**
     * 30 days = 2_592_000_000 ms.
     */
    const val BROUGHT_GRACE_MS: Long = 30L * 24 * 3_600_000

    data class Item(
        val id: String,
        val startedAt: Long,
        val exported: Boolean,
        val starred: Boolean = false,   // starred calls are never deleted
        val held: Boolean = false,      // held calls are never deleted
        val brought: Boolean = false,   // under dropExported, deleted only after BROUGHT_GRACE_MS
    )

    /**
     * Returns the ids to delete, oldest first. Starred and held items are never deleted, and only
     * exported items are ever deleted.
     *
     * @param keepDays  delete exported items older than this many days; 0 turns the age rule off.
     * @param keepCount keep only this many newest exported items; 0 turns the count rule off.
     * @param dropExported storage pressure: drop every exported copy (brought ones only after
     *   BROUGHT_GRACE_MS), regardless of keepDays and keepCount.
     */
    fun plan(
        items: List<Item>,
        now: Long,
        keepDays: Int,
        keepCount: Int,
        dropExported: Boolean = false,
    ): List<String> {
        /**
         * Starred and held items are removed before either rule runs, so they also never take up a
         * keepCount slot.
         */
        val candidates = items.filter { !it.starred && !it.held }
        if (dropExported) {
            // ignores the age and count settings
            return candidates.filter { it.exported && (!it.brought || now - it.startedAt >= BROUGHT_GRACE_MS) }
                .sortedBy { it.startedAt }.map { it.id }
        }
        val ageOn = keepDays > 0
        val countOn = keepCount > 0
        if (!ageOn && !countOn) return emptyList()
        /**
         * The Long literal keeps the product in Long, so a large keepDays cannot overflow Int. For
         * example, keepDays 7 gives a cutoff of now - 604_800_000.
         */
        val cutoff = if (ageOn) now - keepDays * 86_400_000L else Long.MIN_VALUE
        val byAge = if (ageOn) {
            candidates.filter { it.exported && it.startedAt < cutoff }
        } else {
            emptyList()
        }
        val byCount = if (countOn) {
            // Only exported items are ranked. For example, with keepCount 3 and 5 exported items,
            // the 2 oldest are returned.
            candidates.asSequence().filter { it.exported }.sortedByDescending { it.startedAt }.drop(keepCount).toList()
        } else {
            emptyList()
        }
        /**
         * An item matched by both rules is listed once.
         */
        return (byAge + byCount).distinctBy { it.id }.sortedBy { it.startedAt }.map { it.id }
    }

    /** Run the storage-pressure pass after a backup only when it is on and the backup sent something. */
    fun runAfterBackup(dropExported: Boolean, sent: Int): Boolean =
        dropExported && sent > 0
}
