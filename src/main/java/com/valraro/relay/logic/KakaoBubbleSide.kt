package com.valraro.relay.logic

object KakaoBubbleSide {

    /**
     * True when the bubble sits on the user's own (right) side. When the info
     * view's bounds are known, the bubble is outgoing if the info view ends
     * left of it; otherwise if the bubble is closer to the right screen edge.
     */
    fun isOutgoing(
        bubbleLeft: Int,
        bubbleRight: Int,
        screenLeft: Int,
        screenRight: Int,
        infoLeft: Int?,
        infoRight: Int?,
    ): Boolean {
        // Empty or inverted bounds count as incoming.
        if (bubbleRight <= bubbleLeft || screenRight <= screenLeft) return false
        if (infoLeft != null && infoRight != null && infoRight > infoLeft) {
            return infoRight <= bubbleLeft
        }
        // Equal distances to both edges count as incoming, so a centred bubble is not outgoing.
        return (screenRight - bubbleRight) < (bubbleLeft - screenLeft)
    }
}
