package com.valraro.relay.logic

/** Decides whether the Relay Helper needs attention, and when Relay should remind you. */
object HelperWatchPolicy {

    /** Posts only when the helper was known alive and now isn't. */
    fun postsOnState(wasAlive: Boolean?, alive: Boolean): Boolean = wasAlive == true && !alive

    /** Whether a problem is posted from the state check; STUCK is not. */
    fun postsFromState(problem: Problem): Boolean = problem != Problem.STUCK

    /** Problems on Relay's own side rather than the helper's. */
    fun appSide(problem: Problem): Boolean =
        problem == Problem.APP_MIC || problem == Problem.APP_NOTIFY || problem == Problem.APP_CHANNEL ||
            problem == Problem.APP_PHONE

    enum class Problem {
        NONE,
        APP_MIC,
        APP_NOTIFY, APP_CHANNEL, APP_PHONE,
        MISSING,
        MISMATCH,
        OUTDATED,
        OFF,
        STUCK,
        NO_MIC,
    }

    const val EVERY_MS = 4 * 60 * 60 * 1000L
    const val BOOT_DELAY_MIN = 5L
    const val PERIOD_HOURS = 1L
    const val BOOT_WINDOW_MS = 10 * 60 * 1000L

    /** Is our mic service among the enabled accessibility services. */
    fun accessibilityOn(enabledServices: String?, helperPackage: String): Boolean {
        val list = enabledServices ?: return false
        return list.split(':').any { it.trim().startsWith("$helperPackage/", ignoreCase = true) }
    }

    fun appProblem(
        micGranted: Boolean,
        notifyGranted: Boolean,
        notificationsOn: Boolean,
        channelOn: Boolean,
        phoneNeeded: Boolean = false,
        phoneGranted: Boolean = true
    ): Problem = when {
        !micGranted -> Problem.APP_MIC
        !notifyGranted || !notificationsOn -> Problem.APP_NOTIFY
        !channelOn -> Problem.APP_CHANNEL
        phoneNeeded && !phoneGranted -> Problem.APP_PHONE
        else -> Problem.NONE
    }

    // Relay's own problems come first, then the helper's install state, then the accessibility
    // service: switched off (OFF), or on but not bound (STUCK), then the helper's mic permission.
    fun problem(
        autoOn: Boolean,
        installed: Boolean,
        accessibilityOn: Boolean,
        outdated: Boolean = false,
        micGranted: Boolean = true,
        signatureOk: Boolean = true,
        app: Problem = Problem.NONE,
        accessibilityBound: Boolean = true,
    ): Problem = when {
        !autoOn -> Problem.NONE
        appSide(app) -> app
        !installed -> Problem.MISSING
        !signatureOk -> Problem.MISMATCH
        outdated -> Problem.OUTDATED
        !accessibilityOn -> Problem.OFF
        !accessibilityBound -> Problem.STUCK
        !micGranted -> Problem.NO_MIC
        else -> Problem.NONE
    }

    /** True when the OS says notifications are off, even though Relay still holds POST_NOTIFICATIONS. */
    fun notificationsTurnedOff(sdkInt: Int, notifyGranted: Boolean, notificationsOn: Boolean): Boolean =
        !notificationsOn && (sdkInt < 33 || notifyGranted)

    /**
     * Remind while a problem persists, its notification isn't still shown and the last reminder is
     * older than [EVERY_MS].
     */
    fun shouldNotify(problem: Problem, lastNotifiedAt: Long, now: Long, stillShown: Boolean = false): Boolean =
        problem != Problem.NONE && !stillShown &&
            (lastNotifiedAt <= 0 || now < lastNotifiedAt || now - lastNotifiedAt >= EVERY_MS)

    /** Delay until [BOOT_DELAY_MIN] minutes after boot, or null outside the boot window. */
    fun bootDelayMs(elapsedSinceBootMs: Long): Long? {
        if (!bootCheck(elapsedSinceBootMs)) return null
        return (BOOT_DELAY_MIN * 60 * 1000 - elapsedSinceBootMs).coerceAtLeast(0L)
    }

    /** Whether the check runs within [BOOT_WINDOW_MS] after boot. */
    fun bootCheck(elapsedSinceBootMs: Long): Boolean = elapsedSinceBootMs in 0 until BOOT_WINDOW_MS
}
