package com.valraro.relay.logic

/**
 * Pure classifier that turns the backup state into the single status kind the
 * UI shows. Keeping the precedence rules here makes them testable without
 * Android.
 */
object BackupStatus {
    enum class Net { OK, WAIT_WIFI, OFFLINE }

    enum class Kind {
        RECONNECT, ERROR, WAIT_WIFI, WAIT_NETWORK, PENDING, DONE, EMPTY
    }

    /** Connectivity from whether the device is online and whether uploading is allowed. */
    fun net(online: Boolean, allowed: Boolean): Net = when {
        // Checked before the allowed flag, so an offline device reports OFFLINE even when
        // uploading is also disallowed.
        !online -> Net.OFFLINE
        !allowed -> Net.WAIT_WIFI
        else -> Net.OK
    }

    fun of(
        reconnect: Boolean,
        error: Boolean,
        pending: Int,
        net: Net,
        lastOkAt: Long
    ): Kind = when {
        // Precedence: reconnecting beats an error beats the progress states.
        reconnect -> Kind.RECONNECT
        error -> Kind.ERROR
        else -> progress(pending, net, lastOkAt)
    }

    /**
     * The progress branch of [of], without the error states.
     */
    fun progress(pending: Int, net: Net, lastOkAt: Long): Kind = when {
        // Network waits apply only while something is pending. With nothing pending, the net state
        // is ignored and the result is DONE or EMPTY.
        pending > 0 && net == Net.WAIT_WIFI -> Kind.WAIT_WIFI
        pending > 0 && net == Net.OFFLINE -> Kind.WAIT_NETWORK
        pending > 0 -> Kind.PENDING
        // A zero or negative time means no success was recorded.
        lastOkAt > 0 -> Kind.DONE
        else -> Kind.EMPTY
    }

    /**
     * Whether an error status should also show the counters: only for the
     * error kinds, and only when there is something pending or a last success
     * to show.
     */
    fun detailUnderError(kind: Kind, pending: Int, lastOkAt: Long): Boolean =
        (kind == Kind.RECONNECT || kind == Kind.ERROR) && (pending > 0 || lastOkAt > 0L)
}
