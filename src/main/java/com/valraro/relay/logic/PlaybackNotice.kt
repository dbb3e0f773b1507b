package com.valraro.relay.logic

object PlaybackNotice {
    // How long a paused session survives before the caller tears it down.
    const val PAUSED_LINGER_MS = 10 * 60_000L

    // Seek step for the Back/Forward actions.
    const val SKIP_MS = 10_000L

    // Actions the notification sends back.
    const val ACTION_TOGGLE = "com.valraro.relay.playback.TOGGLE"
    const val ACTION_BACK = "com.valraro.relay.playback.BACK10"
    const val ACTION_FORWARD = "com.valraro.relay.playback.FORWARD10"
    const val ACTION_CLOSE = "com.valraro.relay.playback.CLOSE"

    // Whether the notification should now be on: the app is not visible and there's a
    // player to show. A paused player only keeps a notification that was already shown.
    fun shown(wasShown: Boolean, s: Snapshot): Boolean =
        !s.appVisible && s.hasPlayer && (wasShown || !s.paused)

    // Whether the session may exist at all: there's a player and either the app is
    // visible or the notification is shown.
    fun sessionActive(shown: Boolean, s: Snapshot): Boolean =
        s.hasPlayer && (s.appVisible || shown)

    /** The playback state the notification renders. */
    enum class Phase { PLAYING, PAUSED, BUFFERING }

    /**
     * The caller's live playback state; [durationMs] is 0 or less when unknown.
     */
    data class Snapshot(
        val hasPlayer: Boolean,
        val preparing: Boolean,
        val paused: Boolean,
        val positionMs: Long,
        val durationMs: Long,
        val speed: Float,
        val appVisible: Boolean,
        val locked: Boolean,
    )

    /**
     * What the notification renders (absent when [Snapshot.hasPlayer] is false).
     * Seeking is [View.seekable] (≡ a known duration).
     */
    data class View(
        val phase: Phase,
        val positionMs: Long,
        val durationMs: Long,
        /** Progress rate: >0 only while actually playing. */
        val rate: Float,
        val seekable: Boolean,
        /** Set while locked: the surface stays but shows generic text instead of the track title. */
        val neutralTitle: Boolean,
    )

    fun view(s: Snapshot): View? {
        /**
         * No player means nothing to render, so the caller gets null rather than an empty view.
         */
        if (!s.hasPlayer) return null
        val phase = when {
            // Paused is tested before preparing, so a paused player that is still preparing shows
            // PAUSED, not BUFFERING.
            s.paused -> Phase.PAUSED
            s.preparing -> Phase.BUFFERING
            else -> Phase.PLAYING
        }
        /**
         * A negative duration becomes 0, which marks it unknown and turns seeking off.
         */
        val duration = s.durationMs.coerceAtLeast(0L)
        /**
         * With a known duration the position is held inside it: 95_000 against 90_000 shows
         * 90_000. With an unknown duration only a negative position is raised to 0.
         */
        val position = if (duration > 0) s.positionMs.coerceIn(0L, duration)
        else s.positionMs.coerceAtLeast(0L)
        return View(
            phase = phase,
            positionMs = position,
            durationMs = duration,
            rate = when (phase) {
                // A speed of 0 or less still moves progress at normal rate (1f) while playing;
                // paused and buffering never advance.
                Phase.PLAYING -> if (s.speed > 0f) s.speed else 1f
                else -> 0f
            },
            seekable = duration > 0,
            neutralTitle = s.locked,
        )
    }

    /** Signed seek delta for Back/Forward actions; null for everything else. */
    fun skipOf(action: String?): Long? = when (action) {
        // Back returns -10_000 and Forward 10_000; clamping the resulting position is left to the
        // caller.
        ACTION_BACK -> -SKIP_MS
        ACTION_FORWARD -> SKIP_MS
        else -> null
    }

    /** Whether a paused session has outlived [PAUSED_LINGER_MS] and must be torn down. */
    fun lingerOver(pausedSinceMs: Long, nowMs: Long): Boolean =
        pausedSinceMs > 0L && nowMs - pausedSinceMs >= PAUSED_LINGER_MS
}
