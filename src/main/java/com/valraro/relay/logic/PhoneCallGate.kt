/*
 * Decides, from the audio mode at the moment of a ring, whether a call bound to the phone has
 * ended.
 */
package com.valraro.relay.logic

/** What a phone ring means for a call that is already bound to the phone. */
object PhoneCallGate {
    /**
     * Whether a ring ends the bound call. With the audio mode still IN_CALL or IN_COMMUNICATION the
     * ring is a waiting call and the bound call goes on; with the mode back at NORMAL or RINGTONE the
     * bound call is gone and the ring is a new call. A null [mode] gives [endsWhenUnknown]; any other
     * mode keeps the call.
     */
    fun waitingRingEndsCall(mode: Int?, endsWhenUnknown: Boolean): Boolean = when (mode) {
        // The caller chooses the answer when the mode can't be read.
        null -> endsWhenUnknown
        // For example, a ring with MODE_NORMAL ends the call.
        ForcedModePolicy.MODE_NORMAL, ForcedModePolicy.MODE_RINGTONE -> true
        else -> false
    }
}
