package com.valraro.relay.logic

import kotlin.math.ceil
import kotlin.math.floor

/**
 * The amplitude envelope drawn behind playback, built from the peaks
 * stored per part and folded down to a display size.
 */
object WaveEnvelope {

    /** Stored envelope size per part. */
    const val PART_BINS = 400

    /** Width the whole session is stretched to when it plays back. */
    const val SESSION_BINS = 300

    /** The lowest level drawn, in dB; the bottom of the height scale. */
    const val FLOOR_DB = -60

    /**
     * A part's levels folded to at most [bins] entries, each taking the
     * loudest level it spans.
     */
    fun peaks(levels: ByteArray, bins: Int = PART_BINS): ByteArray {
        // Returns an empty array rather than dividing by a zero size or bin count.
        if (levels.isEmpty() || bins <= 0) return ByteArray(0)
        // Never more bins than levels, so every bin spans at least one level.
        val count = bins.coerceAtMost(levels.size)
        val out = ByteArray(count)
        for (i in 0 until count) {
            // Long arithmetic keeps i * size from overflowing Int. With 1000 levels and 400 bins,
            // bin 1 spans indices 2..4.
            val from = (i.toLong() * levels.size / count).toInt()
            val to =
                ((i + 1).toLong() * levels.size / count).toInt().coerceIn(from + 1, levels.size)
            var max = Byte.MIN_VALUE.toInt()
            for (j in from until to) max = maxOf(max, levels[j].toInt())
            // Clamped to the stored range of -100..0 dB.
            out[i] = max.coerceIn(-100, 0).toByte()
        }
        return out
    }

    /**
     * Whether a stored envelope of [levelCount] frames still describes
     * audio of [durationMs]: it must cover at least 90% of the duration.
     */
    fun covers(levelCount: Int, durationMs: Long): Boolean {
        if (levelCount <= 0) return false
        if (durationMs <= 0) return true
        // Int times Long gives a Long product. With 100 levels * 40 ms = 4000 ms against 4400 ms,
        // the bar is 3960, so it still covers.
        return levelCount * FRAME_MS >= durationMs * 9 / 10
    }

    /** One cached part: its duration and stored peaks. */
    class Part(val durationMs: Long, val peaksDb: ByteArray)

    /**
     * The whole recording as one flat envelope of [bins] heights, or null
     * when a part is missing or has no stored peaks, or the total
     * duration is not positive.
     */
    fun combine(parts: List<Part?>, bins: Int = SESSION_BINS): FloatArray? {
        if (parts.isEmpty() || bins <= 0) return null
        /**
         * One missing part voids the whole envelope instead of drawing a gap.
         */
        if (parts.any { it == null || it.peaksDb.isEmpty() }) return null
        val present = parts.map { it!! }
        val total = present.sumOf { it.durationMs.coerceAtLeast(0) }
        if (total <= 0) return null
        // Every column takes the maximum over the part fractions that
        // touch it, so a part shorter than one column still shows.
        val db = FloatArray(bins) { Float.NEGATIVE_INFINITY }
        var offset = 0L
        for (part in present) {
            val duration = part.durationMs.coerceAtLeast(0)
            val levels = part.peaksDb
            val n = levels.size
            if (duration > 0) {
                for (j in 0 until n) {
                    // Bounds of this level's slice in session milliseconds. j * duration is
                    // computed as a Long.
                    val from = offset + j * duration / n
                    val end = offset + (j + 1) * duration / n
                    // Floor on the start and ceil minus one on the end take in every column the
                    // slice touches. For 0..10 ms of a 1000 ms session over 300 bins, that is
                    // columns 0..2.
                    val c0 = floor(from.toDouble() * bins / total)
                        .toInt().coerceIn(0, bins - 1)
                    // c1 is at least c0, so every slice touches one column.
                    val c1 = (ceil(end.toDouble() * bins / total).toInt() - 1)
                        .coerceIn(c0, bins - 1)
                    val v = levels[j].toFloat()
                    for (c in c0..c1) if (v > db[c]) db[c] = v
                }
            }
            offset += duration
        }
        // Columns nothing touched hold the previous value, starting at the floor.
        var hold = FLOOR_DB.toFloat()
        for (i in 0 until bins) {
            if (db[i] == Float.NEGATIVE_INFINITY) db[i] = hold else hold = db[i]
        }
        return heights(db)
    }

    /**
     * Maps dB peaks onto 0..1 between [FLOOR_DB] and a ceiling taken from
     * the 98th percentile, never lower than [MIN_TOP_DB], so a single
     * loud sample does not flatten the rest.
     */
    fun heights(db: FloatArray): FloatArray {
        if (db.isEmpty()) return FloatArray(0)
        val sorted = db.copyOf().also { it.sort() }
        // The 98th-percentile entry; for 300 columns that is sorted index 293.
        val ceiling = sorted[((sorted.size - 1) * 98 / 100).coerceIn(0, sorted.size - 1)]
            .coerceAtLeast(MIN_TOP_DB.toFloat())
        val floor = FLOOR_DB.toFloat()
        // The ceiling is at least -30 and the floor is -60, so span is at least 30 and never zero.
        val span = ceiling - floor
        return FloatArray(db.size) { ((db[it] - floor) / span).coerceIn(0f, 1f) }
    }

    /** The lowest the height scale's ceiling may go, in dB. */
    const val MIN_TOP_DB = -30

    /**
     * Resamples a normalized envelope to [count] columns. Never
     * interpolates: each column takes the louder of the peaks it spans.
     */
    fun resample(heights: FloatArray, count: Int): FloatArray {
        if (heights.isEmpty() || count <= 0) return FloatArray(0)
        val n = heights.size
        return FloatArray(count) { column ->
            val from = (column.toLong() * n / count).toInt().coerceIn(0, n - 1)
            val to =
                ((column.toLong() + 1) * n / count).toInt().coerceIn(from + 1, n)
            // Starting at 0 is safe because heights are 0..1.
            var peak = 0f
            for (i in from until to) peak = maxOf(peak, heights[i])
            peak
        }
    }

    /** Milliseconds one stored peak entry covers. */
    const val FRAME_MS = 40L
}
