package com.valraro.relay.logic

/**
 * What one tap of "start auto-recording" turns on. Pure, so the decision of *which*
 * systems to arm can be tested.
 *
 * Two systems, [Kind.PHONE] and [Kind.MESSENGER].
 *
 *  - Nothing is turned off by this; systems are only turned on.
 *  - Never offer something that's already on.
 */
object AutoRecordPolicy {

    enum class Kind { PHONE, MESSENGER }

    /** A snapshot of everything that decides the tap. */
    data class Facts(
        val phoneOn: Boolean,
        val messengerOn: Boolean,
        val phoneAvailable: Boolean = true,
        val messengerAvailable: Boolean = true,
        /** The user refused what the phone system needs, so it is not offered again. */
        val phoneDeclined: Boolean = false,
        /** Same, for Messenger. */
        val messengerDeclined: Boolean = false,
    ) {
        /**
         * Each lookup treats every kind other than PHONE as Messenger, so another Kind would need
         * all three changed.
         */
        fun on(kind: Kind): Boolean = if (kind == Kind.PHONE) phoneOn else messengerOn

        fun available(kind: Kind): Boolean =
            if (kind == Kind.PHONE) phoneAvailable else messengerAvailable

        fun declined(kind: Kind): Boolean = if (kind == Kind.PHONE) phoneDeclined else messengerDeclined
    }

    /**
     * Every system that is available, not on yet and not declined. If that leaves
     * nothing while neither system is on, the declined ones are included as well.
     */
    fun toTurnOn(f: Facts): Set<Kind> {
        // Every system that is available and off, declined or not. This is the fallback when
        // nothing else is left.
        val both = Kind.values().filter { f.available(it) && !f.on(it) }
        // Both off with the phone declined gives {MESSENGER}. Both off with both declined gives
        // both again. Messenger on with the phone declined gives nothing.
        val wanted = both.filterNot { f.declined(it) }
        // Only declined systems are left and nothing is on: offer those again.
        return (if (wanted.isNotEmpty() || f.phoneOn || f.messengerOn) wanted else both)
            .toSet()
    }

    /**
     * The one grant worth offering next, or none: only the system that is missing
     * while the other one is on.
     */
    fun offer(f: Facts): Kind? {
        // Both on or both off: nothing to offer.
        if (f.phoneOn == f.messengerOn) return null
        // Only ever the one that is missing.
        val missing = if (f.phoneOn) Kind.MESSENGER else Kind.PHONE
        // An unavailable or declined missing system gives null, so stepDone turns true with just
        // one system on.
        return missing.takeIf { f.available(it) && !f.declined(it) }
    }

    /** True once at least one system is on and nothing is left to offer. */
    fun stepDone(f: Facts): Boolean = (f.phoneOn || f.messengerOn) && offer(f) == null

    /** What the answers to the request actually added up to. */
    data class Outcome(
        /** Systems that were both wanted and ready. */
        val turnOn: Set<Kind>,
        /**
         * [Kind.PHONE] when it was wanted, did not come up, the phone-state permission
         * was refused and Messenger is on; otherwise empty.
         */
        val declined: Set<Kind>,
        val note: Note,
    )

    enum class Note {
        /** Nothing to say. */
        NONE,
        /** The phone was available but stays off because it was refused, while Messenger is on. */
        MESSENGER_ONLY,
        /** Nothing was turned on. */
        NOTHING,
    }

    /**
     * Combines a request with what came up. Ready systems that were not wanted are never turned
     * on.
     */
    fun afterAsk(
        before: Facts,
        wanted: Set<Kind>,
        ready: Set<Kind>,
        phoneStateDenied: Boolean,
    ): Outcome {
        val turn = wanted.intersect(ready)
        // Messenger is armed after this if it already was or it came true now,
        // never just because it was asked for.
        val messenger = before.messengerOn || Kind.MESSENGER in turn
        // The phone was asked for, did not come up, the phone-state permission was
        // refused, and Messenger is armed.
        val decl = if (Kind.PHONE in wanted && Kind.PHONE !in turn && phoneStateDenied && messenger) {
            setOf(Kind.PHONE)
        } else {
            emptySet()
        }
        // Messenger only: the phone was available and off before, did not come up and
        // was refused, while Messenger is armed and something came of the ask.
        val note = if (before.phoneAvailable && !before.phoneOn && Kind.PHONE !in turn &&
            (Kind.PHONE in decl || before.phoneDeclined) && messenger &&
            (turn.isNotEmpty() || decl.isNotEmpty())
        ) {
            // Checked before NOTHING: with Messenger already on and the phone refused, turn can be
            // empty and still give this note.
            Note.MESSENGER_ONLY
        } else if (turn.isEmpty()) {
            // Also used when Messenger was already on; it means this ask turned nothing on.
            Note.NOTHING
        } else {
            Note.NONE
        }
        return Outcome(turn, decl, note)
    }
}
