package com.valraro.relay.logic

/**
 * Caps how many posts one import pass takes. A pass that reaches the cap continues shortly
 * instead of waiting for the next regular run.
 */
class ImportCap(private val max: Int) {
    var taken = 0
        private set

    /** True once [max] posts have been imported in this pass. */
    val full: Boolean get() = taken >= max

    /** Count one imported post. */
    fun take() {
        taken++
    }

    enum class End { DONE, CONTINUE, TOO_BIG }

    companion object {
        /** A pass that reached the cap ends [CONTINUE]; otherwise a limited list ends [TOO_BIG]. */
        fun end(capReached: Boolean, listLimited: Boolean): End = when {
            capReached -> End.CONTINUE
            listLimited -> End.TOO_BIG
            else -> End.DONE
        }
    }
}
