package com.valraro.relay.logic

/**
 * Alternative audio sources a helper start tries after the requested one
 * fails to open. UNPROCESSED is included only when the device supports it.
 */
object HelperSourceFallback {
    const val MIC = 1
    const val UNPROCESSED = 9

    fun after(
        failed: Int,
        unprocessedSupported: Boolean,
    ): List<Int> {
        // List order is the order sources are tried.
        val candidates =
            buildList {
                add(HelperContract.SOURCE_VOICE_RECOGNITION)
                add(MIC)
                if (unprocessedSupported) add(UNPROCESSED)
                add(HelperContract.SOURCE_VOICE_COMMUNICATION)
            }
        // The source that just failed is never offered again.
        return candidates.filter { it != failed }.distinct()
    }

    /**
     * A `no-space` refusal is a device-wide error: a different source on the
     * same full disk fails identically. Every other reason may be specific to
     * the source.
     */
    fun worthTrying(failure: String): Boolean = failure != "no-space"
}
