package com.valraro.relay.logic

import java.security.MessageDigest

/**
 * The rules behind the Documents reminder card.
 *
 *  - [identity] — an item's stable name. The encoding is length-prefixed so
 *    different field values can never join to the same string.
 *
 *  - [evictions] / [visible] — the bounded "not now" ledger: expired mutes
 *    are dropped, and past [MAX_MUTES] live mutes the nearest expiry goes
 *    first.
 */
object DocumentReminder {
    const val DAY_MS = 24L * 60L * 60L * 1000L

    /** Cap on live mutes. */
    const val MAX_MUTES = 200

    /**
     * An item's stable identity: a SHA-256 hex digest over
     * source+key+room+who+at.
     */
    fun identity(item: UnsavedDocs.Item): String {
        val fields = listOf(item.source, item.key, item.room, item.who, item.at)
        // Prefixing each field with its length keeps joins apart: "ab","c" gives "2:ab1:c" while
        // "a","bc" gives "1:a2:bc".
        val raw = fields.joinToString(separator = "") { "${it.length}:$it" }
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
    }

    /** True when the item has no mute still in force at [now]. */
    fun visible(item: UnsavedDocs.Item, muted: Map<String, Long>, now: Long): Boolean {
        val mutedUntil = muted[identity(item)]
        // An item that was never muted is visible, and a mute ending exactly at now no longer
        // hides it.
        return (mutedUntil ?: 0L) <= now
    }

    /**
     * Entries to DROP from a mutes map so that one more entry can be added
     * while keeping the map at most [max] long: all expired mutes, then the
     * live ones with the nearest expiry.
     */
    fun evictions(others: Map<String, Long>, now: Long, max: Int = MAX_MUTES): Set<String> {
        val expired = others.filterValues { it <= now }.keys
        val futureNearestFirst = others.entries
            .filter { it.value > now }
            .sortedBy { it.value }
            .map { it.key }
        val keep = max - 1 // leave room for the entry the caller is adding
        // With max 200, 5 expired and 203 future mutes, keep is 199, so all 5 expired mutes and
        // the 4 nearest future ones go.
        return expired + futureNearestFirst.take((futureNearestFirst.size - keep).coerceAtLeast(0))
    }
}
