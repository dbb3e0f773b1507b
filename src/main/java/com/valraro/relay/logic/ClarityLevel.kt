package com.valraro.relay.logic

import kotlin.math.abs

/**
 * How much the downloads are cleaned up — a clarity level from 0 (off) to 6
 * (the most). There is one setting per service (PC call, phone direct).
 *
 * Pure: the level maths, the "which setting applies to this download" choice,
 * and the OFF gate live here.
 */
object ClarityLevel {
    /** No cleaning; downloads stay untouched. */
    const val DEFAULT = 0
    const val MIN = 0
    const val MAX = 6

    /** The stored value as a valid level. Missing or out-of-range reads as off. */
    fun of(value: Int?): Int = when (value) {
        // A missing value and an out-of-range one both read as off and are never clamped: 9 reads
        // as 0, not 6.
        null -> DEFAULT
        in MIN..MAX -> value
        else -> DEFAULT
    }

    /**
     * The default level for a user: [Step.NORMAL] for a consumer when
     * [defaultOn] is set, otherwise off.
     */
    fun defaultFor(consumer: Boolean, defaultOn: Boolean = CONSUMER_DEFAULT_ON): Int =
        if (consumer && defaultOn) Step.NORMAL.level else DEFAULT

    /**
     * The level a setting resolves to: the stored [value] when it is a valid
     * level, otherwise the default for this user.
     */
    fun stored(value: Int?, consumer: Boolean, defaultOn: Boolean = CONSUMER_DEFAULT_ON): Int = when (value) {
        // Unlike of, an invalid stored value falls back to this user's default, so a consumer with
        // 9 stored gets 4, not 0.
        null -> defaultFor(consumer, defaultOn)
        in MIN..MAX -> value
        else -> defaultFor(consumer, defaultOn)
    }

    /** Whether this level makes any change — only 0 leaves downloads untouched. */
    fun enabled(level: Int): Boolean = of(level) > 0

    /** How much the dialogue is lifted above the rest, in dB — 0 when off,
     * +12 dB at [MAX]. */
    fun extraGainDb(level: Int): Double = of(level) * 2.0

    /**
     * The setting that governs a given download's clarity level. [service] is
     * `"phone"` for a direct cellular call and anything else for a PC call.
     */
    fun forService(service: String, phoneLevel: Int, voipLevel: Int): Int =
        of(if (service == "phone") phoneLevel else voipLevel)

    /**
     * The service a download gets cleaned against: the first non-blank, known
     * service from [current] and then the [ledger], or [UNKNOWN_SERVICE] when
     * there is none.
     */
    fun serviceOf(current: String?, ledger: List<String>): String =
        (sequenceOf(current) + ledger.asSequence())
            .firstOrNull { !it.isNullOrBlank() && it != UNKNOWN_SERVICE } ?: UNKNOWN_SERVICE

    /** The service name used when a download's service is not known. */
    const val UNKNOWN_SERVICE = "unknown"

    /** The presets the settings slider steps between. */
    enum class Step(val level: Int) {
        /**
         * Levels 1, 3 and 5 are valid but have no step of their own; stepOf reads them as the step
         * above.
         */
        OFF(0),
        LIGHT(2),
        NORMAL(4),
        STRONG(6),
    }

    /** Read a stored level as the nearest of the four [Step]s; a tie goes to
     * the higher step. */
    fun stepOf(level: Int): Step {
        val value = of(level)
        // Distance is weighted by 8 so the level bonus (at most 6) only breaks ties: level 3
        // scores 6 for LIGHT and 4 for NORMAL, so NORMAL wins. Entries is never empty, so the
        // result is never null.
        return Step.entries.minByOrNull { abs(it.level - value) * 8 - it.level }!!
    }

    fun levelOf(step: Step): Int = step.level

    /**
     * The level to store for [step], or null when [current] already reads as
     * that step, so a redraw does not overwrite a level between steps.
     */
    fun pick(current: Int, step: Step): Int? =
        if (stepOf(current) == step) null else levelOf(step)

    /** Whether a consumer defaults to Normal clarity while the setting is untouched. */
    const val CONSUMER_DEFAULT_ON = true
}
