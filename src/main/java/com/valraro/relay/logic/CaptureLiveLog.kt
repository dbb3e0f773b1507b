package com.valraro.relay.logic

/**
 * Per-window capture diagnostics for the log. Consecutive windows are folded into
 * spans: a line is written for the first window, around every change of shape and
 * after every [EVERY_WINDOWS] windows of the same shape.
 */
object CaptureLiveLog {

    /** Windows folded into one line during a steady run. */
    const val EVERY_WINDOWS = 5

    /** Shape of a capture window. */
    data class Shape(
        val allZero: Boolean,
        val someZero: Boolean,
        val silenced: Boolean,
        val mute: Boolean,
    )

    /** One folded span. [windows] is how many windows were folded in. */
    data class Line(
        /** Largest window maximum of the span. */
        val max: Int,
        /** Zeros summed over the span. */
        val zeros: Int,
        /** Ticks summed over the span. */
        val ticks: Int,
        /** Windows folded in. */
        val windows: Int,
        /** Shape of the last window folded in; null when none was given. */
        val shape: Shape? = null,
        /** End time of the last window folded in; 0 when the caller did not supply one. */
        val endMs: Long = 0L,
    )

    /** Folds consecutive windows into spans. */
    class Span {
        private var index = 0
        private var last: Shape? = null
        private var max = 0
        private var zeros = 0
        private var ticks = 0
        private var windows = 0
        private var spanShape: Shape? = null
        private var spanEnd = 0L

        /**
         * Folds one window and returns the lines to write: the open span before a
         * change of shape, and the span itself on the first window, on a change, or
         * once it holds [EVERY_WINDOWS] windows.
         */
        fun add(windowMax: Int, windowZeros: Int, windowTicks: Int, shape: Shape, endMs: Long = 0L): List<Line> {
            val out = ArrayList<Line>()
            // last is null on the first window, so the first window never counts as a change.
            val changed = last != null && shape != last
            // This closes the open span before the new window is folded, so its windows all share
            // the previous shape.
            if (changed && windows > 0) out += take()
            max = maxOf(max, windowMax)
            zeros += windowZeros; ticks += windowTicks; windows++
            spanShape = shape; spanEnd = endMs
            // Example: shapes A, A, A, B. Window 1 gives one line of A with 1 window, and windows
            // 2 and 3 are folded. Window 4 gives A with 2 windows, then B with 1 window.
            if (index == 0 || changed || windows >= EVERY_WINDOWS) out += take()
            last = shape
            index++
            return out
        }

        /** What remains when the stream ends. */
        fun flush(): Line? = windows.takeIf { it > 0 }?.let { take() }

        /**
         * spanShape and spanEnd are not reset, because every add sets them before the next take.
         */
        private fun take(): Line {
            val line = Line(max, zeros, ticks, windows, spanShape, spanEnd)
            // max restarts at 0, so a span whose windows report only negative maxima shows 0.
            max = 0; zeros = 0; ticks = 0; windows = 0
            return line
        }
    }

    /** All zero when there are ticks and the zeros reach them; some zero when there is any zero. */
    fun shape(zeros: Int, ticks: Int, silenced: Boolean, mute: Boolean): Shape = Shape(
        allZero = ticks > 0 && zeros >= ticks,
        someZero = zeros > 0,
        silenced = silenced, mute = mute,
    )
}
