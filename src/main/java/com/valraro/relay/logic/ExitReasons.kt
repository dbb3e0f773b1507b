package com.valraro.relay.logic

import android.app.ApplicationExitInfo

/**
 * Label table for `android.app.ApplicationExitInfo` reason codes.
 */
object ExitReasons {

    /** Stable machine names, not display strings. */
    private val names: Map<Int, String> = mapOf(
        ApplicationExitInfo.REASON_UNKNOWN to "unknown",
        ApplicationExitInfo.REASON_EXIT_SELF to "exit-self",
        ApplicationExitInfo.REASON_SIGNALED to "signaled",
        ApplicationExitInfo.REASON_LOW_MEMORY to "low-memory",
        ApplicationExitInfo.REASON_CRASH to "crash",
        ApplicationExitInfo.REASON_CRASH_NATIVE to "crash-native",
        ApplicationExitInfo.REASON_ANR to "anr",
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE to "init-failure",
        ApplicationExitInfo.REASON_PERMISSION_CHANGE to "permission-change",
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE to "excessive-resource",
        ApplicationExitInfo.REASON_USER_REQUESTED to "user-requested",
        ApplicationExitInfo.REASON_USER_STOPPED to "user-stopped",
        ApplicationExitInfo.REASON_DEPENDENCY_DIED to "dependency-died",
        ApplicationExitInfo.REASON_OTHER to "other",
        ApplicationExitInfo.REASON_FREEZER to "freezer",
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE to "package-state-change",
        ApplicationExitInfo.REASON_PACKAGE_UPDATED to "package-updated",
    )

    /** The label for a reason code; unmapped codes read as `reason-<code>`. */
    fun name(reason: Int): String = names[reason] ?: "reason-$reason"

    /** False for the routine exits: the process ending itself, the user requesting or
     * stopping it, and a package update. */
    fun worthNoting(reason: Int): Boolean =
        reason !in setOf(
            ApplicationExitInfo.REASON_EXIT_SELF,
            ApplicationExitInfo.REASON_USER_REQUESTED,
            ApplicationExitInfo.REASON_USER_STOPPED,
            ApplicationExitInfo.REASON_PACKAGE_UPDATED,
        )
}
