package com.valraro.relay.logic

/**
 * The "after upload" keep/drop choice: keep recordings on the phone, drop them right after upload,
 * or a day count ([days] 7/14/30 presets or a custom value; 0 = none).
 */
object BackupKeep {

    /** Keep on the phone: no drop, no day count. */
    val NEVER = Choice(drop = false, days = 0)

    /** Drop from the phone right after upload. */
    val CONFIRMED = Choice(drop = true, days = 0)

    /** The day-count presets offered in the chooser. */
    val DAYS = listOf(7, 14, 30)

    /** A keep/drop setting: [drop] on = drop after upload; otherwise [days] > 0 = a day count, 0 = keep. */
    data class Choice(val drop: Boolean, val days: Int)

    /** The persisted setting as the chooser's current [Choice] (days clamped non-negative). */
    fun current(drop: Boolean, days: Int): Choice =
        if (drop) CONFIRMED else Choice(false, days.coerceAtLeast(0))

    /**
     * The chooser's options in display order: keep, drop after upload, then the sorted day counts
     * (the presets plus the current custom count if it isn't one of them).
     */
    fun options(current: Choice): List<Choice> {
        // A custom count joins the presets only when it's a kept day count not already listed, so
        // no duplicates; e.g. 10 -> 7, 10, 14, 30.
        val days = (DAYS + listOfNotNull(current.days.takeIf { !current.drop && it > 0 && it !in DAYS })).sorted()
        return listOf(NEVER, CONFIRMED) + days.map { Choice(false, it) }
    }

    /**
     * What a pick asks before applying: dropping asks first; a shorter (or first) day count asks for
     * confirmation of the days; a no-op re-pick asks nothing.
     */
    enum class Ask { NONE, DROP, DAYS }

    /**
     * Order matters: a move to drop is caught before any day rules, and leaving drop before the
     * length comparison.
     */
    fun ask(from: Choice, to: Choice): Ask = when {
        to == from -> Ask.NONE
        to.drop -> Ask.DROP
        to.days <= 0 -> Ask.NONE
        // Leaving drop for a day count keeps recordings longer, so nothing is asked.
        from.drop -> Ask.NONE
        // Lengthening asks nothing; e.g. 7 -> 14 none, but 14 -> 7 or keep (0) -> 7 asks DAYS.
        from.days > 0 && to.days >= from.days -> Ask.NONE
        else -> Ask.DAYS
    }

    /** The storage values a confirmed [to] setting writes (days clamped non-negative). */
    fun stored(to: Choice): Pair<Boolean, Int> =
        if (to.drop) true to 0 else false to to.days.coerceAtLeast(0)
}
