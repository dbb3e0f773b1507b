package com.valraro.relay.logic

/**
 * Whether to offer importing the Cube Call Recorder's recordings into the
 * app's own store.
 */
object CubeImportOffer {
    /** Cube's package — the recorder app this offer imports from. */
    const val CUBE_PACKAGE = "com.catalinagroup.callrecorder"

    /**
     * Shown only while Cube is installed, nothing is imported or importing, it is not dismissed
     * and recording is not blocked.
     */
    fun show(
        cubeInstalled: Boolean,
        importedAny: Boolean,
        importRunning: Boolean,
        dismissed: Boolean,
        recordingBlocked: Boolean,
    ): Boolean =
        cubeInstalled && !importedAny && !importRunning && !dismissed && !recordingBlocked
}
