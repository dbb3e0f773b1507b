package com.valraro.relay.logic

/**
 * 인터넷전화 후보 앱이 처음 관측된 시각을 기록한다.
 * 지속성 없음 — 재시작하면 비워진다.
 */
class VoipFirstSeen {

    /** 처음 관측된 시각(ms). 0 = 아직 없음 */
    var at: Long = 0
        private set

    private var app = ""

    /** 통신 모드 진입 관측 — 비어 있을 때만 기록한다 */
    fun onMode(now: Long, inCommunication: Boolean) {
        // The first communication-mode time wins. Later calls keep it until forget or a candidate
        // change.
        if (inCommunication && at == 0L) at = now
    }

    /** 후보 앱 관측 — 이미 켜져 있던 세션([sessionLive])에 붙은 관측은 무시한다. */
    fun onCandidate(now: Long, candidate: String, sessionLive: Boolean, inCommunication: Boolean) {
        if (sessionLive) return
        if (candidate.isEmpty()) return
        if (candidate == app) return
        // The first candidate is only recorded and leaves at untouched.
        if (app.isNotEmpty()) {
            // 후보 앱이 바뀌면 통신 모드일 때만 지금을 시작시각으로 삼고, 아니면 비운다.
            at = if (!inCommunication) 0 else now
        }
        app = candidate
    }

    /** 시작시각과 후보 앱을 비운다. */
    fun forget() {
        at = 0
        app = ""
    }
}
