package com.valraro.relay.logic

/** 첫 통화 저장 안내의 상태 전이. */
object FirstCallCheck {

    /** 안내를 건 까닭: 새로 시작했거나 OS 가 바뀌었다. */
    enum class Kind { FRESH, OS_UPDATE }

    data class State(
        val armed: Kind? = null,
        val invited: String = "",
        /** [invited] 를 건 까닭. */
        val kind: Kind? = null,
        /** 안내를 듣거나 치웠는지. */
        val closed: Boolean = false,
    )

    /**
     * 시작 시점의 판단.
     *
     * OS 가 바뀌었으면 OS_UPDATE 로 건다. 저장된 값이 없고 새로 시작했으며
     * 상태가 처음 그대로면 FRESH 로 건다.
     */
    fun onAppStart(state: State, saved: String?, current: String, fresh: Boolean): State =
        when {
            /**
             * An OS change wins over everything and starts from a new State, dropping any earlier
             * invitation and closed flag.
             */
            OsChangePolicy.changed(saved, current) -> State(armed = Kind.OS_UPDATE)
            /**
             * State() means nothing armed, invited or closed yet, so FRESH is armed only from an
             * untouched state.
             */
            saved == null && fresh && state == State() -> State(armed = Kind.FRESH)
            else -> state
        }

    /**
     * 저장된 통화. 걸린 안내가 있고 조용하지 않은 통화 저장이면
     * 그 세션을 안내 대상으로 삼고 건 까닭을 돌려준다.
     */
    fun onSaved(state: State, session: String, savedCall: Boolean, quiet: Boolean): Pair<State, Kind?> {
        val kind = state.armed ?: return state to null
        // The arming is kept, so a later qualifying save can still use it.
        if (!savedCall || quiet || session.isBlank()) return state to null
        // Arming is used up here: armed becomes null, closed resets to false.
        return State(null, session, kind) to kind
    }

    /** 안내를 들었으면 닫는다. */
    fun onListened(state: State): State =
        if (state.invited.isEmpty() || state.closed) state else state.copy(closed = true)

    /** 안내를 치웠으면 닫는다. */
    fun onDismissed(state: State): State =
        if (state.invited.isEmpty() || state.closed) state else state.copy(closed = true)

    /** 보여 줄 안내 세션. 없거나 닫혔거나 [exists] 가 거짓이면 빈 문자열. */
    fun card(state: State, exists: Boolean): String =
        if (state.invited.isEmpty() || state.closed || !exists) "" else state.invited
}
