package com.valraro.relay.logic

/**
 * 헤드셋이 연결돼 있을 때 건너뛸지 정한다.
 */
object HeadsetSkip {

    /** 켜져 있고 헤드셋이 연결돼 있으면 건너뛴다. */
    fun skip(enabled: Boolean, headsetConnected: Boolean): Boolean =
        enabled && headsetConnected
}
