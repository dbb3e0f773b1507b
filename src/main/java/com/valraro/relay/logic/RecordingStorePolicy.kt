/*
 * Reports room only when the reserve is non-negative and usable bytes reach it.
 */
package com.valraro.relay.logic

/** Pure capacity gate. */
object RecordingStorePolicy {
    fun hasRoom(usableBytes: Long, reserveBytes: Long): Boolean =
        reserveBytes >= 0 && usableBytes >= reserveBytes
}
