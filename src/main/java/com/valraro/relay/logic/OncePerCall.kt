package com.valraro.relay.logic

/**
 * Once-per-call reporting of a repeating problem: the first occurrence for a given call id is
 * announced, repeats within that call are counted instead of announced, and [flush] reports the
 * count when the problem occurred more than once. One instance per kind of problem.
 */
class OncePerCall {
  /**
   * A note("") before any other id counts as a repeat and returns false.
   */
  private var id = ""
  private var count = 0

  /** Current call id ("" when nothing is being tracked). */
  val current: String get() = id

  /**
   * Note an occurrence for [callId]. Returns true when this is the first occurrence for the call
   * (a new call id starts a fresh count); a repeat within the same call returns false and is counted.
   */
  fun note(callId: String): Boolean {
    // Switching ids drops the previous call's count unreported, so call flush first to keep it.
    if (callId != id) {
      id = callId
      count = 1
      return true
    }
    count++
    return false
  }

  /** Stop observing: report `(id, count)` if this call's problem had repeated, then forget. */
  fun flush(): Pair<String, Int>? {
    // A single occurrence reports nothing.
    val result = if (id.isNotEmpty() && count > 1) id to count else null
    id = ""
    count = 0
    return result
  }
}
