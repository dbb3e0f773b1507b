/*
 * Closed set of row mark states: four fixed ones, plus Step, which carries the number it shows.
 */
package com.valraro.relay.helper

/** The state a row's mark shows; [StateMark] gives each its colours and glyph. */
sealed interface Mark {
    data object Done : Mark
    data object Needed : Mark
    data object Info : Mark
    data object Failed : Mark

    /** A numbered step still to do. */
    data class Step(val n: Int) : Mark
}
