package com.valraro.relay.logic

/**
 * Decides what auto-cleanup may permanently delete. It only runs at all when the
 * timeout is longer than one day (see [on]). Pure so it can be tested.
 *
 *  - [Item.starred] recordings are never touched.
 *  - [Item.held] recordings are never touched.
 *  - [Item.imported] recordings are only deleted once [Item.backedUp] is true.
 *  - Everything else is deleted once it is older than the timeout.
 */
object AutoCleanup {

    private const val DAY = 24L * 60 * 60 * 1000

    /** Timeout choices in milliseconds (0, 7, 14 and 30 days); 0 means "never". */
    val OPTIONS: List<Long> = listOf(0L, 7 * DAY, 14 * DAY, 30 * DAY)

    /** One day. A timeout has to be longer than this to turn cleanup on. */
    const val MIN_MS = DAY

    /** Parses a stored timeout; anything that is not one of [OPTIONS] means turned off. */
    fun of(value: String): Long = value.trim().toLongOrNull()?.takeIf { it in OPTIONS } ?: 0L

    /** Ids of the items to delete. Empty when the timeout is off. */
    fun due(items: List<Item>, now: Long, timeoutMs: Long): List<String> {
        // A timeout of one day or less means off.
        if (!on(timeoutMs)) return emptyList()
        return items
            .filter {
                // Age must exceed the timeout strictly. With 7 days, an item exactly 7 days old
                // stays and one a millisecond older goes. An imported item is kept at any age
                // until it is backed up.
                !it.starred &&
                    !it.held &&
                    (!it.imported || it.backedUp) &&
                    now - it.at > timeoutMs
            }
            .map { it.id }
    }

    /** True when cleanup is actually active under this timeout. */
    fun on(timeoutMs: Long): Boolean = timeoutMs > MIN_MS

    /**
     * at is compared as now minus at, so a time after now gives a negative age and is never due.
     */
    data class Item(
        val id: String,
        val starred: Boolean,
        val at: Long,
        val imported: Boolean = false,
        val backedUp: Boolean = false,
        val held: Boolean = false,
    )

}
