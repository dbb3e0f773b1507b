package com.valraro.relay.logic

/**
 * The decision behind the watch notice: whether it shows, whether a
 * bridged channel counts as blocked, and whether a separate alert
 * should be posted.
 */
object WatchNoticePolicy {

    /** Mirrors NotificationManager.IMPORTANCE_NONE. */
    const val IMPORTANCE_NONE = 0

    /**
     * Whether the watch notice shows. A channel with no known importance
     * (`watchImportance` is null) counts as shown.
     */
    fun shown(watchImportance: Int?): Boolean =
        watchImportance == null || watchImportance != IMPORTANCE_NONE

    /**
     * Whether a bridged channel counts as blocking the recording notice:
     * it is the recording channel and its importance is none.
     */
    fun countsAsBlocked(
        channelId: String,
        recordingChannelId: String,
        importance: Int?,
    ): Boolean =
        channelId == recordingChannelId &&
            importance != null &&
            importance == IMPORTANCE_NONE

    /**
     * Whether a separate alert should be posted: only for a consumer
     * whose channel is blocked while the watch notice is not shown.
     */
    fun separateAlert(
        consumer: Boolean,
        blocked: Boolean,
        watchShown: Boolean,
    ): Boolean = consumer && blocked && !watchShown
}
