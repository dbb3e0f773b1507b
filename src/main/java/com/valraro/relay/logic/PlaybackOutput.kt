package com.valraro.relay.logic

/**
 * Audio-output routing decisions.
 *
 * [route] returns which output to play on: [Route.MEDIA] (the default media output),
 * [Route.SPEAKER], or [Route.EARPIECE] (held to the ear). Only crossing the earpiece
 * boundary needs a reopen (see [reopen]).
 */
object PlaybackOutput {
    /** The forced output a preference can name. AUTO is the only ear-driven mode. */
    enum class Choice(val key: String) {
        /**
         * These keys are the stored preference values; parse matches them exactly, so renaming one
         * turns saved values into AUTO.
         */
        AUTO("auto"),
        SPEAKER("speaker"),
        EARPIECE("earpiece"),
        BLUETOOTH("bluetooth"),
    }

    /** The resolved output to play on. */
    enum class Route { MEDIA, SPEAKER, EARPIECE }

    /** Unknown/absent key → AUTO. */
    fun parse(key: String?): Choice = Choice.entries.find { it.key == key } ?: Choice.AUTO

    /** Which outputs are present at this moment. */
    data class Outputs(val earpiece: Boolean, val wired: Boolean, val bluetooth: Boolean)

    /** A forced earpiece/BT that's no longer reachable degrades to AUTO. */
    fun effective(choice: Choice, o: Outputs): Choice = when (choice) {
        /**
         * An unreachable forced earpiece becomes AUTO. Since the earpiece is absent, route then
         * always resolves to MEDIA.
         */
        Choice.EARPIECE -> if (o.earpiece) choice else Choice.AUTO
        Choice.BLUETOOTH -> if (o.bluetooth) choice else Choice.AUTO
        else -> choice
    }

    /**
     * Picker rows for the current availability: AUTO and SPEAKER always, plus a
     * row for each reachable device. Wired headphones are shown as a static
     * chip (see [chip]) and so are never offered here.
     */
    fun options(o: Outputs): List<Choice> = buildList {
        add(Choice.AUTO)
        add(Choice.SPEAKER)
        if (o.earpiece) add(Choice.EARPIECE)
        if (o.bluetooth) add(Choice.BLUETOOTH)
    }

    /**
     * The output chip. Wired headphones win regardless of the stored choice; with
     * neither earpiece nor Bluetooth there's nothing to pick, so hidden; otherwise
     * the picker is shown.
     */
    sealed interface Chip {
        data object Headset : Chip
        data object Hidden : Chip
        data class Pick(val selected: Choice, val options: List<Choice>) : Chip
    }

    fun chip(choice: Choice, o: Outputs): Chip =
        when {
            // Wired is tested first, so it shows the headset chip even when earpiece or Bluetooth
            // are also present.
            o.wired -> Chip.Headset
            // With only AUTO and SPEAKER on offer there is nothing to choose between, so the chip
            // is hidden.
            !o.earpiece && !o.bluetooth -> Chip.Hidden
            else -> Chip.Pick(effective(choice, o), options(o))
        }

    /**
     * The route to play on now. Wired always plays on [Route.MEDIA]; otherwise a forced
     * choice maps to its device and AUTO is driven by the ear against the current outputs
     * (held to ear with an earpiece → [Route.EARPIECE], else [Route.MEDIA]).
     */
    fun route(choice: Choice, atEar: Boolean, o: Outputs): Route {
        // Wired overrides every choice, including a forced earpiece.
        if (o.wired) return Route.MEDIA
        return when (effective(choice, o)) {
            Choice.EARPIECE -> Route.EARPIECE
            Choice.BLUETOOTH -> Route.MEDIA
            // SPEAKER gets its own route only while Bluetooth is present; without Bluetooth it
            // plays on MEDIA.
            Choice.SPEAKER -> if (o.bluetooth) Route.SPEAKER else Route.MEDIA
            Choice.AUTO -> if (atEar && o.earpiece) Route.EARPIECE else Route.MEDIA
        }
    }

    /** The earpiece is the only voice route. */
    fun voice(route: Route?): Boolean = route == Route.EARPIECE

    /** Whether switching to [next] needs a reopen: only when crossing the earpiece boundary.
     *  A first apply (current null) never reopens. */
    fun reopen(current: Route?, next: Route): Boolean = current != null && voice(current) != voice(next)

    /** Whether the route holds the voice-call mode: only the earpiece below SDK 31. */
    fun holdsMode(route: Route?, sdk: Int): Boolean = voice(route) && sdk < 31

    /** Watch the ear sensor only when AUTO drives the output on a device with an earpiece
     *  and no wired headset. */
    fun watchesEar(choice: Choice, o: Outputs): Boolean =
        !o.wired && o.earpiece && effective(choice, o) == Choice.AUTO

    /** At the ear: proximity reads near and the device isn't lying flat (a null gravity
     *  sample counts as not flat). */
    fun atEar(near: Boolean, gravityZ: Float?): Boolean =
        near && (gravityZ == null || kotlin.math.abs(gravityZ) < FLAT_Z)

    /** Gravity Z magnitude at or above which the device counts as lying flat. */
    const val FLAT_Z = 8.5f

    /** Settle delay and rewind when the ear drives the switch to the earpiece. */
    const val EAR_SETTLE_MS = 300L
    const val EAR_REWIND_MS = 1_500L

    /** Settle delay and rewind for the other switches. */
    const val AWAY_SETTLE_MS = 500L
    const val AWAY_REWIND_MS = 500L

    /**
     * Moving to the ear settles in 300 ms; every other switch waits 500 ms.
     */
    fun settleMs(toEar: Boolean): Long = if (toEar) EAR_SETTLE_MS else AWAY_SETTLE_MS

    /**
     * Only ear-driven switches rewind. At 4_000, to the earpiece by ear gives 2_500, away by ear
     * gives 3_500, and any other switch keeps 4_000. 1_000 to the earpiece by ear clamps to 0.
     */
    fun reopenAt(positionMs: Long, toVoice: Boolean, byEar: Boolean): Long =
        (positionMs - if (!byEar) 0L else if (toVoice) EAR_REWIND_MS else AWAY_REWIND_MS)
            .coerceAtLeast(0L)

    /** The volume stream for the current route: the default without a player, the
     *  voice-call stream for the earpiece, the music stream otherwise. */
    const val STREAM_VOICE_CALL = 0
    /**
     * 0, 3 and Int.MIN_VALUE match Android's AudioManager constants of the same names; changing
     * them selects another stream.
     */
    const val STREAM_MUSIC = 3
    const val USE_DEFAULT_STREAM_TYPE = Int.MIN_VALUE

    fun volumeStream(hasPlayer: Boolean, route: Route?): Int = when {
        // Tested before the route, so a leftover route is ignored once the player is gone.
        !hasPlayer -> USE_DEFAULT_STREAM_TYPE
        voice(route) -> STREAM_VOICE_CALL
        else -> STREAM_MUSIC
    }
}
