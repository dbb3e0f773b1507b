package com.valraro.relay.logic

/**
 * Where a download's clarity is actually used — one answer per decision the
 * Downloads screen has to make, so each decision uses the same "is clarity on"
 * rule.
 */
object ClarityUse {
    /**
     * May the player play the cleaned copy of this recording? Clarity must be
     * on, the user must not prefer the original, and the copy must be ready.
     */
    fun playClear(level: Int, preferOriginal: Boolean, copyReady: Boolean): Boolean =
        ClarityLevel.enabled(level) && !preferOriginal && copyReady

    /**
     * Does the card offer the Original/Cleaned choice at all: clarity must be ON
     * and at least one part must have a ready copy.
     */
    fun offersChoice(level: Int, readyParts: Int): Boolean =
        ClarityLevel.enabled(level) && readyParts > 0

    /**
     * Does the card offer to make the cleaner copy on demand? Clarity must be
     * on, the recording checked and not already being made, with parts but no
     * ready copies, and [buildable] must hold.
     */
    fun offersMake(
        level: Int,
        checked: Boolean,
        making: Boolean,
        parts: Int,
        readyParts: Int,
        buildable: Boolean = true,
    ): Boolean =
        ClarityLevel.enabled(level) && checked && !making && parts > 0 && readyParts == 0 && buildable

    /**
     * Should the card offer one cleaned SHARE file? Same gate as [playClear],
     * and every part in [complete] must be in [ready].
     */
    fun shareClear(level: Int, preferOriginal: Boolean, complete: List<String>,
                   ready: Set<String>): Boolean =
        ClarityLevel.enabled(level) && !preferOriginal && complete.isNotEmpty() &&
            complete.all { it in ready }
    /**
     * Should opening the card build the composite file? Only with clarity on
     * and a pending rebuild or resume among [actions].
     */
    fun refreshOnOpen(level: Int, actions: Collection<BalanceCache.Action>): Boolean =
        ClarityLevel.enabled(level) && actions.isNotEmpty() &&
            actions.any { it == BalanceCache.Action.REBUILD || it == BalanceCache.Action.RESUME }
}
