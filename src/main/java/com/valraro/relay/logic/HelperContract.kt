/*
 * Holds the package names, permission, content URIs, broadcast actions and extra keys that Relay
 * and its helper app share, plus pure functions that turn version codes, clock readings, session
 * strings and file names into yes/no decisions or names. Nothing here keeps state, so callers
 * supply every input, including the current clock values. Recording part names are built by name
 * and firstFree when parts are written, and read back through indexOf and earlierNames when parts
 * are matched to a session.
 */
package com.valraro.relay.logic

/**
 * Shared names and pure rules for talking between Relay and its helper app.
 */
object HelperContract {

    // --- identity ------------------------------------------------------------

    const val PACKAGE_HELPER = "com.valraro.relay.helper"

    /** Both Relay builds. */
    const val PACKAGE_RECORDER_CONSUMER = "com.valraro.relay.recorder"
    const val PACKAGE_RECORDER_BUSINESS = "com.valraro.relay"
    /**
     * The business build is listed before the consumer build.
     */
    val RECORDER_PACKAGES = listOf(PACKAGE_RECORDER_BUSINESS, PACKAGE_RECORDER_CONSUMER)

    const val PERMISSION = "com.valraro.relay.permission.HELPER"

    // --- helper files --------------------------------------------------------

    const val TRACE_FILE = "relay-helper-trace.log"

    /** One authority for every helper file. */
    const val AUTHORITY_AUDIO = "com.valraro.relay.helper.audio"

    /**
     * Audio parts and the trace log share one authority and differ only in the audio/ or trace/
     * path segment, so a provider serving this authority has to route on that segment.
     */
    fun audioUri(file: String) = "content://$AUTHORITY_AUDIO/audio/$file"
    fun traceUri() = "content://$AUTHORITY_AUDIO/trace/$TRACE_FILE"

    // --- actions -------------------------------------------------------------

    const val ACTION_ARM = "com.valraro.relay.helper.ARM"
    const val ACTION_CALL_STARTED = "com.valraro.relay.helper.CALL_STARTED"
    const val ACTION_CALL_ENDED = "com.valraro.relay.helper.CALL_ENDED"
    const val ACTION_DISARM = "com.valraro.relay.helper.DISARM"
    const val ACTION_VOLUME_TOGGLE = "com.valraro.relay.helper.VOLUME_TOGGLE"
    const val ACTION_HELPER_STATE = "com.valraro.relay.helper.STATE"
    const val ACTION_NAME_READ = "com.valraro.relay.helper.NAME_READ"
    const val ACTION_PING = "com.valraro.relay.helper.PING"
    const val ACTION_RULES = "com.valraro.relay.helper.RULES"
    const val ACTION_CALLEE_NUMBERS = "com.valraro.relay.helper.CALLEE_NUMBERS"
    const val ACTION_RECORD_STOP = "com.valraro.relay.helper.RECORD_STOP"
    const val ACTION_RECORD_ARMED = "com.valraro.relay.helper.RECORD_ARMED"
    const val ACTION_RECORD_DONE = "com.valraro.relay.helper.RECORD_DONE"
    const val ACTION_RECORD_ERROR = "com.valraro.relay.helper.RECORD_ERROR"
    const val ACTION_RECORD_START = "com.valraro.relay.helper.RECORD_START"
    const val ACTION_SELF_PLAYBACK = "com.valraro.relay.helper.SELF_PLAYBACK"

    // --- extras --------------------------------------------------------------

    const val EXTRA_AT_RING = "at_ring"
    const val EXTRA_MUTE_MS = "mute_ms"
    const val EXTRA_COUNTERPART = "counterpart"
    const val EXTRA_ZERO_MS = "zero_ms"
    const val EXTRA_SCREEN_GONE = "screen_gone"
    const val EXTRA_REASON = "reason"
    const val REASON_SILENCED = "silenced"
    const val EXTRA_CALLER = "caller"

    const val EXTRA_OUTGOING_STATE = "outgoing_state"
    const val OUTGOING_ANSWERED = "answered"
    const val OUTGOING_UNANSWERED = "unanswered"
    const val OUTGOING_UNKNOWN = "unknown"

    const val EXTRA_RECORDING_SESSION = "recording_session"
    const val EXTRA_BUSY_SESSION = "busy_session"

    const val KIND_PHONE = "phone"
    const val KIND_MESSENGER = "messenger"

    /**
     * With these defaults, updateAvailable is true for helper codes 8 through 10 and false for 11
     * and for 7 or lower.
     */
    const val LATEST_HELPER_CODE = 11L
    const val MIN_HELPER_CODE = 8L

    /** First helper version that reports ring ends. */
    const val RING_END_CODE = 10L

    const val EXTRA_SEGMENT_MS = "segment_ms"
    const val EXTRA_HELPER_VERSION = "helper_version"
    const val EXTRA_HELPER_ALIVE = "helper_alive"
    const val EXTRA_BITRATE = "bitrate"
    const val EXTRA_MS = "ms"
    const val EXTRA_INPUT_DEVICE = "input_device"
    const val EXTRA_RATE = "rate"
    const val EXTRA_ANSWERED_ELAPSED = "answered_elapsed"
    const val EXTRA_CAPTURE_START_ELAPSED = "capture_start_elapsed"
    const val EXTRA_CAPTURE_START_WALL = "capture_start_wall"
    const val EXTRA_FILE = "file"
    const val EXTRA_FILES = "files"
    const val EXTRA_KB = "kb"
    const val EXTRA_KIND = "kind"
    const val EXTRA_NUMBERS = "numbers"
    const val EXTRA_ONGOING_SERVICE = "ongoing_service"
    const val EXTRA_OPENED = "opened"
    const val EXTRA_ONGOING_PACKAGE = "ongoing_package"
    const val EXTRA_RULES = "rules"
    const val EXTRA_SOURCE = "source"

    const val RULES_MAX_CHARS = 65536

    const val SOURCE_VOICE_CALL = 4            //  MediaRecorder.AudioSource.VOICE_CALL
    const val SOURCE_VOICE_COMMUNICATION = 7   //  MediaRecorder.AudioSource.VOICE_COMMUNICATION
    const val SOURCE_VOICE_RECOGNITION = 6     //  MediaRecorder.AudioSource.VOICE_RECOGNITION
    const val EXTRA_PEAK = "peak"
    const val EXTRA_PACKAGE = "package"
    const val EXTRA_SECONDS = "seconds"
    const val EXTRA_SERVICE = "service"

    /** Age after which a sent signal is considered stale. */
    const val STALE_MS = 10_000L
    const val EXTRA_SELF_PLAYBACK_UNTIL = "self_playback_until"

    /** Elapsed-clock time at which the helper sent the broadcast. */
    const val EXTRA_SENT_AT = "sent_elapsed"

    const val EXTRA_SESSION = "session"

    // --- rules ---------------------------------------------------------------

    fun captureContinues(reason: String): Boolean = reason == REASON_SILENCED

    /**
     * Only a call that is not a messenger call counts as phone; for example, messenger=false with
     * isCall=false still yields messenger.
     */
    fun kindFor(messenger: Boolean, isCall: Boolean): String =
        if (isCall && !messenger) KIND_PHONE else KIND_MESSENGER

    /**
     * Nags once per latest code: version 9 with notifiedFor 9 gives true, but once notifiedFor
     * reaches 11 it gives false until latest rises.
     */
    fun updateNoticeDue(
        versionCode: Long,
        notifiedFor: Long,
        latest: Long = LATEST_HELPER_CODE,
        min: Long = MIN_HELPER_CODE
    ): Boolean = updateAvailable(versionCode, latest, min) && notifiedFor < latest

    /** True when the helper reports a session that differs from our non-empty one. */
    fun lostSession(reported: String?, ours: String): Boolean =
        reported != null && ours.isNotEmpty() && reported != ours

    /**
     * Package to rejoin for a messenger service, or null when there is nothing
     * to rejoin. Keeps [pkg] only if it belongs to [service].
     */
    fun rejoinPackage(service: String, pkg: String, sessionLive: Boolean): String? {
        // Phone calls, an empty service and a session that is still live all mean there is nothing
        // to rejoin.
        if (service.isEmpty() || service == KIND_PHONE || sessionLive) return null
        // An empty pkg, or one that CallCounterpartNames maps to a different service, is replaced
        // by the package CallCounterpartNames gives for the service itself.
        return pkg.takeIf { it.isNotEmpty() && CallCounterpartNames.serviceOf(it) == service }
            ?: CallCounterpartNames.packageOf(service)
    }

    /**
     * The incoming value wins only when usable accepts it; otherwise the stored value is kept, so
     * rejected input never replaces stored rules.
     */
    fun <T> rulesBranch(incoming: T, stored: T, usable: (T) -> Boolean): T =
        if (usable(incoming)) incoming else stored

    /**
     * True before the call connects, and also after it connects for an automatic messenger call
     * whose audio is not yet in communication mode.
     */
    fun atRing(connected: Boolean, automaticMessenger: Boolean, inCommunication: Boolean): Boolean =
        !connected || (automaticMessenger && !inCommunication)

    /**
     * Codes 10 and up report ring ends; 8 and 9 pass the minimum but do not.
     */
    fun endsRings(versionCode: Long): Boolean = versionCode >= RING_END_CODE

    /**
     * Only codes 1 through 7 are outdated; 0, negative codes and 8 all return false.
     */
    fun outdated(versionCode: Long): Boolean = versionCode in 1 until MIN_HELPER_CODE

    /** Converts an elapsed-clock send time to wall time; falls back to [nowWall]. */
    fun sentWallAt(sentAt: Long, nowElapsed: Long, nowWall: Long): Long =
        if (sentAt > 0 && sentAt <= nowElapsed) nowWall - (nowElapsed - sentAt) else nowWall

    /**
     * A sentAt of 0 or less is never stale. For example, sentAt 5000 is stale at now 15001 but not
     * at 15000, because the gap must exceed STALE_MS.
     */
    fun stale(sentAt: Long, now: Long): Boolean = sentAt > 0 && now - sentAt > STALE_MS

    /**
     * The versionCode >= 1 check still excludes 0 and negatives when a caller passes a min below
     * 1.
     */
    fun updateAvailable(
        versionCode: Long,
        latest: Long = LATEST_HELPER_CODE,
        min: Long = MIN_HELPER_CODE
    ): Boolean = versionCode >= min && versionCode >= 1 && versionCode < latest

    /** File names of a recording's parts: "session.m4a", "session-2.m4a", ... */
    object PartNames {
        /**
         * Part indexes run from 0 to 19, so a session has at most 20 part names.
         */
        const val MAX = 20

        /**
         * Index 0 and any negative index give "s.m4a"; index 1 gives "s-2.m4a" and index 19 gives
         * "s-20.m4a", so the suffix number is the index plus one.
         */
        fun name(session: String, index: Int): String =
            if (index <= 0) "$session.m4a" else "$session-${index + 1}.m4a"

        /**
         * The sequence stops at the first name that taken rejects; it returns null once all 20
         * names are taken.
         */
        fun firstFree(session: String, taken: (String) -> Boolean): String? =
            (0 until MAX).asSequence().map { name(session, it) }.firstOrNull { !taken(it) }

        /**
         * An empty file falls back to the last list entry, or to an empty string when the list is
         * empty.
         */
        fun lastFile(file: String, files: List<String>): String =
            file.ifEmpty { files.lastOrNull() ?: "" }

        /** Names of the parts before the first non-empty entry of [files]. */
        fun earlierNames(session: String, files: List<String>): List<String> {
            // Empty entries are skipped. For files ["", "s-3.m4a"], the first non-empty entry maps
            // to index 2, so the result is ["s.m4a", "s-2.m4a"].
            val first = files.firstOrNull { it.isNotEmpty() } ?: return emptyList()
            // A first entry that does not belong to the session yields no earlier names rather
            // than a guess.
            val index = indexOf(session, first) ?: return emptyList()
            return (0 until index).map { name(session, it) }
        }

        /** Part index of [file], or null when it isn't a part of [session]. */
        fun indexOf(session: String, file: String): Int? {
            // Only the bare name maps to index 0.
            if (file == "$session.m4a") return 0
            if (file.startsWith("$session-") && file.endsWith(".m4a")) {
                val number = file.removePrefix("$session-").removeSuffix(".m4a").toIntOrNull()
                if (number != null) {
                    val index = number - 1
                    // "s-1.m4a" gives index 0 and is rejected here because the range starts at 1,
                    // and "s-21.m4a" gives index 20, which is past MAX. This keeps indexOf the
                    // exact inverse of name for indexes 0 through 19.
                    if (index in 1 until MAX) return index
                }
            }
            return null
        }
    }
}
