package com.valraro.relay.logic

/** Decides whether a saved OS value differs from the current one. */
object OsChangePolicy {
    /**
     * A missing or blank value on either side never counts as a change.
     */
    fun changed(saved: String?, current: String): Boolean =
        !saved.isNullOrBlank() && !current.isBlank() && saved != current
}
