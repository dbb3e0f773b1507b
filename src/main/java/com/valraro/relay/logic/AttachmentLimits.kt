/*
 * Byte limits for attachments: a saved file limit that is absent or equals 25 MiB becomes 2 GiB,
 * and any other value is clamped to 1 byte through 2 GiB.
 */
package com.valraro.relay.logic

object AttachmentLimits {

    const val DIRECT_FILE_BYTES: Long = 25L * 1024 * 1024

    const val MAX_FILE_BYTES: Long = 2L * 1024 * 1024 * 1024

    fun effectiveFileLimit(saved: Long?): Long =
        if (saved == null || saved == DIRECT_FILE_BYTES) MAX_FILE_BYTES
        else saved.coerceIn(1, MAX_FILE_BYTES)

    const val MIN_FREE_BYTES: Long = 256L * 1024 * 1024

    const val MAX_QUEUE_BYTES: Long = 4L * 1024 * 1024 * 1024
}
