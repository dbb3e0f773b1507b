package com.valraro.relay.logic

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Decides from per-frame loudness levels whether a line looks one-sided (audio only one way), so
 * the UI can surface a hint. It only ever hints; nothing is decided automatically.
 */
object OneSidedCheck {

    /**
     * Levels are kept per 40 ms frame, so one second is 25 frames and GAP_FRAMES of 50 is 2 s.
     */
    const val FRAME_MS = 40L

    /** Smallest quiet run, in [FRAME_MS] frames, counted as a gap. */
    const val GAP_FRAMES = 50                 // 2.0 s

    /** Frames within this many dB of the 97th-percentile level count as near. */
    const val NEAR_SPAN_DB = 15
    /** The near level must sit at least this many dB above the silence floor. */
    const val NEAR_OVER_FLOOR_DB = 25
    /** Frames within this many frames of a near frame count as near too. */
    const val NEAR_GUARD_FRAMES = 10          // 0.4 s
    /** A two-sided line has at least this % of frames that are neither near nor quiet ("far"). */
    const val TWO_SIDED_FAR_MIN_PCT = 10
    /** A one-sided line has at most this % of "far" frames. */
    const val ONE_SIDED_FAR_MAX_PCT = 3
    /** ... and at least this % of its frames in long quiet gaps. */
    const val ONE_SIDED_GAP_MIN_PCT = 40
    /** The near level must reach at least this many dB for the pattern to mean anything. */
    const val NEAR_MIN_DB = -40
    /** ... and at least this % of frames must be near. */
    const val NEAR_MIN_PCT = 3
    const val HINT_ON = false
    /** Minimum of captured audio before passing judgement; less is UNKNOWN. */
    const val MIN_TALK_MS = 60_000L

    /** Frames less than this many dB above the floor count as quiet. */
    const val ACTIVE_DB = 10

    enum class Verdict { UNKNOWN, TWO_SIDED, ONE_SIDED }

    data class Stats(
        val frames: Int, val floorDb: Int, val nearDb: Int,
        val nearPct: Int, val farPct: Int, val gapPct: Int,
    ) {
        /** The raw numbers on one line. */
        fun line(): String =
            "frames=$frames floor=${floorDb}dB near=${nearDb}dB near%=$nearPct far%=$farPct gap%=$gapPct"
    }

    /**
     * Compute the shape stats over a slice of the per-frame loudness levels.
     *
     * @param levels one byte per [FRAME_MS] frame, in dB.
     * @param from  first frame to include.
     * @param until one past the last frame to include.
     * @return stats, or null when the slice holds less than [MIN_TALK_MS] of audio.
     */
    fun stats(levels: ByteArray, from: Int = 0, until: Int = levels.size): Stats? {
        val lo = from.coerceIn(0, levels.size)
        val hi = until.coerceIn(lo, levels.size)
        val n = hi - lo
        // The Long product avoids Int overflow. Fewer than 1500 frames (60 s) returns null, so n
        // is never zero below and the percentile indices stay valid.
        if (n * FRAME_MS < MIN_TALK_MS) return null

        // Sort a copy to find the silence floor (10th percentile) and talk scale (97th).
        val sorted = IntArray(n) { levels[lo + it].toInt() }
        sorted.sort()
        // Index is truncated, e.g. n = 1500 gives sorted[150] for the floor and sorted[1455] for
        // the 97th percentile.
        val floor = sorted[n * 10 / 100]
        val nearRef = sorted[minOf(n - 1, n * 97 / 100)]
        // Frames below this level are candidates for quiet. The near threshold is never allowed
        // below it.
        val active = floor + ACTIVE_DB
        // Near = within NEAR_SPAN_DB of the loudest, but at least ACTIVE_DB above the silence floor.
        val near = maxOf(nearRef - NEAR_SPAN_DB, active)

        // Distance to the nearest near-frame (two passes).
        val INF = Int.MAX_VALUE / 2
        // Two-pass distance transform: after the forward and backward sweeps, dist[i] is the frame
        // count to the closest near frame. INF is half of Int.MAX_VALUE so INF + 1 cannot
        // overflow. Without any near frame every entry stays INF.
        val dist = IntArray(n)
        var nearCount = 0
        for (i in 0 until n) {
            if (levels[lo + i].toInt() >= near) { dist[i] = 0; nearCount++ } else dist[i] = INF
        }
        for (i in 1 until n) dist[i] = minOf(dist[i], dist[i - 1] + 1)
        for (i in n - 2 downTo 0) dist[i] = minOf(dist[i], dist[i + 1] + 1)

        var far = 0
        var gap = 0
        var run = 0
        // Each frame is exactly one of near (within NEAR_GUARD_FRAMES of a near frame), quiet
        // (otherwise below active) or far. Only unbroken quiet runs of at least GAP_FRAMES add to
        // gap.
        for (i in 0 until n) {
            val isNear = dist[i] <= NEAR_GUARD_FRAMES
            val isQuiet = !isNear && levels[lo + i].toInt() < active
            if (!isNear && !isQuiet) far++
            if (isQuiet) {
                run++
            } else {
                if (run >= GAP_FRAMES) gap += run
                run = 0
            }
        }
        // A quiet run reaching the end of the slice is not closed inside the loop, so it is
        // counted here.
        if (run >= GAP_FRAMES) gap += run

        // Percentages truncate toward zero. nearDb reports the 97th-percentile level, not the near
        // threshold.
        return Stats(
            frames = n,
            floorDb = floor,
            nearDb = nearRef,
            nearPct = nearCount * 100 / n,
            farPct = far * 100 / n,
            gapPct = gap * 100 / n,
        )
    }

    /**
     * Judge the stats. Only calls ONE_SIDED when few frames are "far" AND the line still has long
     * quiet gaps, over a log long enough to trust.
     *
     * With [headset] set the verdict is always UNKNOWN.
     */
    fun verdict(stats: Stats?, talkMs: Long, headset: Boolean): Verdict {
        if (stats == null || talkMs < MIN_TALK_MS || headset) return Verdict.UNKNOWN
        val loudEnough = stats.nearDb >= NEAR_MIN_DB && stats.nearDb - stats.floorDb >= NEAR_OVER_FLOOR_DB
        if (!loudEnough || stats.nearPct < NEAR_MIN_PCT) return Verdict.UNKNOWN
        return when {
            stats.farPct <= ONE_SIDED_FAR_MAX_PCT && stats.gapPct >= ONE_SIDED_GAP_MIN_PCT -> Verdict.ONE_SIDED
            stats.farPct >= TWO_SIDED_FAR_MIN_PCT -> Verdict.TWO_SIDED
            else -> Verdict.UNKNOWN
        }
    }

    /**
     * Whether the hint may show: only when the toggle is on, this call is judged one-sided, and the
     * hint has not been shown before.
     */
    fun showHint(enabled: Boolean, judgedOneSided: Boolean, shownBefore: Boolean): Boolean =
        enabled && judgedOneSided && !shownBefore

    /**
     * Reduces a PCM stream to a bounded, append-only array of per-block loudness (one byte of dB,
     * -100..0 per [FRAME_MS] block). Bounded by [maxFrames]; samples are reduced immediately in
     * [add] and then discarded.
     */
    class Levels(sampleRate: Int, private val maxFrames: Int = 45_000) {
        /**
         * Samples per frame, e.g. 320 at 8000 Hz and 1920 at 48000 Hz.
         */
        private val block = maxOf(1, (sampleRate * FRAME_MS / 1000).toInt())
        private var sum = 0.0
        private var n = 0
        private var buf = ByteArray(1024)
        private var size = 0

        /**
         * Rates outside 8000..48000 throw IllegalArgumentException.
         */
        init { require(sampleRate in 8000..48000) }

        fun add(sample: Short) {
            val s = sample / 32768.0
            sum += s * s
            n++
            if (n >= block) {
                // Mean power in dB of full scale. The 1e-10 floor maps digital silence to -100 dB
                // instead of negative infinity.
                val db = 10.0 * log10(max(sum / block, 1e-10))
                sum = 0.0
                n = 0
                // Once maxFrames is reached, later frames are dropped. The default 45_000 frames
                // covers 30 minutes.
                if (size < maxFrames) {
                    // Capacity doubles but never exceeds maxFrames.
                    if (size == buf.size) buf = buf.copyOf(minOf(buf.size * 2, maxFrames))
                    buf[size++] = db.roundToInt().coerceIn(-100, 0).toByte()
                }
            }
        }

        /**
         * Samples of an unfinished block are not included.
         */
        fun toArray(): ByteArray = buf.copyOf(size)
    }
}
