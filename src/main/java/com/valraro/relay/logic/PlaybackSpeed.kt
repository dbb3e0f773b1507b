package com.valraro.relay.logic

import kotlin.math.abs

/**
 * Playback-speed presets for the expanded player.
 *
 * The speed button cycles through these presets in ascending order and wraps
 * back to the first preset after the last one.
 */
internal object PlaybackSpeed {

    /** Presets in ascending order — also the cycle. */
    val STEPS: List<Float> = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

    /** Neutral speed, the fallback for a stored value that matches no preset. */
    const val NORMAL = 1.0f

    /** Tolerance for float comparisons against a preset. */
    private const val EPSILON = 0.001f

    /** The stored speed snapped to a known preset ([NORMAL] when it matches none). */
    fun of(stored: Float): Float = STEPS.firstOrNull { abs(it - stored) < EPSILON } ?: NORMAL

    /** Next preset above [current]: steps up, then wraps to the start. */
    fun next(current: Float): Float {
        // The epsilon keeps a value sitting on a preset from matching itself, so 1.0 goes to 1.25,
        // and 2.0 or anything above it wraps to 0.5.
        return STEPS.firstOrNull { it > current + EPSILON } ?: STEPS.first()
    }
}
