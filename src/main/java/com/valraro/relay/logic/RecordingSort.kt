package com.valraro.relay.logic

import java.util.Locale

/**
 * Pure ordering for recording lists. Date headers are kept only for the
 * chronological orders; a size or name sort is not chronological.
 */
object RecordingSort {
    enum class Option { NEWEST, OLDEST, LARGEST, NAME }

    data class Key(val startedAt: Long, val sizeBytes: Long, val name: String)

    /** Trimmed, lowercased name used for name ordering. */
    internal fun nameOf(key: Key): String =
        key.name.trim().lowercase(Locale.ROOT)

    /**
     * The sort is stable, so LARGEST and NAME start from newest-first and ties stay newest first.
     * OLDEST ties keep input order.
     */
    fun <T> order(option: Option, items: List<T>, key: (T) -> Key): List<T> {
        val newest = items.sortedByDescending { key(it).startedAt }
        return when (option) {
            Option.NEWEST -> newest
            Option.OLDEST -> items.sortedBy { key(it).startedAt }
            Option.LARGEST -> newest.sortedByDescending { key(it).sizeBytes }
            Option.NAME -> newest.sortedBy { nameOf(key(it)) }
        }
    }

    fun keepsDateHeaders(option: Option): Boolean =
        option == Option.NEWEST || option == Option.OLDEST
}
