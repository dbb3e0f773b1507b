package com.valraro.relay.logic

/**
 * 내가 보낸 참여자 음성 한 통과 그 전사.
 */
data class OutgoingBubble(
    val nodeKey: String,
    val text: String,
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var stamp: String = ""
}
