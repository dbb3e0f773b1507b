package com.valraro.relay.logic

/**
 * Pure decision kernel of the "Record this call" affordance (quick tile · widget
 * · ongoing-call notice action). All entry points converge on [onTap]; the
 * ongoing notice's show/cancel reconcile is [notice].
 *
 * [inCall] reuses [ManualCallBinding.decide] so "a call is in progress" has
 * one definition.
 */
object RecordThisCall {

    /** What a tap should actually do, given the entry point and current state. */
    enum class Tap { STOP, START, BUSY, OPEN_APP, NOTHING }

    /** Map a tap to an action.
     *  · recording / starting : STOP (NOTHING from the ongoing notice; the
     *    tile/widget still stop).
     *  · stopping : BUSY in-call, else NOTHING from the notice and OPEN_APP
     *    from the tile/widget.
     *  · otherwise : START in-call, else NOTHING from the notice and OPEN_APP
     *    from the tile/widget. */
    fun onTap(via: Via, stage: String, mode: Int?): Tap {
        val live = stage == "recording" || stage == "starting"
        // A live recording cannot be stopped from the ongoing notice, only from the tile or
        // widget.
        if (live) return if (via == Via.NOTICE) Tap.NOTHING else Tap.STOP
        if (stage == "stopping") {
            return when {
                // While stopping, an in-call tap reports BUSY from every entry point rather than
                // starting a second recording.
                inCall(mode) -> Tap.BUSY
                via == Via.NOTICE -> Tap.NOTHING
                else -> Tap.OPEN_APP
            }
        }
        return when {
            inCall(mode) -> Tap.START
            via == Via.NOTICE -> Tap.NOTHING
            else -> Tap.OPEN_APP
        }
    }

    fun inCall(mode: Int?): Boolean = ManualCallBinding.decide(mode, "").bound

    /** Entry point a tap came from. */
    enum class Via { NOTICE, TILE, WIDGET }

    /** Why an arriving call is skipped by automatic import, checked in this
     *  order; NONE when it is not skipped. */
    enum class Skip { NONE, RULE, DECLINED, HEADSET }
    /**
     * The first true flag wins, so a matching rule is reported even when the call was also
     * declined or on a headset.
     */
    fun skip(rule: Boolean, declined: Boolean, headset: Boolean): Skip = when {
        rule -> Skip.RULE
        declined -> Skip.DECLINED
        headset -> Skip.HEADSET
        else -> Skip.NONE
    }

    /** Directive for the ongoing-call "Record this call" notice. */
    enum class Notice { SHOW, CANCEL, KEEP }

    /** Reconcile the ongoing-call "Record this call" notice.
     *  · not recording, call not over and auto-import skips it: SHOW during a
     *    call unless already shown, KEEP otherwise;
     *  · else CANCEL a shown notice, KEEP when none is shown. */
    fun notice(inCall: Boolean, callOver: Boolean, recordingLive: Boolean, skip: Skip, shown: Boolean): Notice =
        if (!recordingLive && !callOver && skip != Skip.NONE) {
            // SHOW fires only when the notice is not already up, so repeated reconciles do not
            // re-post it. Outside a call nothing new is shown, but an existing notice is kept.
            if (inCall && !shown) Notice.SHOW else Notice.KEEP
        } else {
            // Once recording goes live, the call ends, or auto-import would take the call, a shown
            // notice is withdrawn.
            if (shown) Notice.CANCEL else Notice.KEEP
        }
}
