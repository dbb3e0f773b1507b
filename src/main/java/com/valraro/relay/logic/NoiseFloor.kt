package com.valraro.relay.logic

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Continuous noise-floor tracker for the amplitude gate. The level of each 40 ms block goes into a
 * 0.5 dB histogram and the floor is a low percentile of it rather than an instantaneous minimum, so
 * a few short quiet gaps cannot pull the floor down.
 */
class NoiseFloor(sampleRate: Int) {
  private val blockSize = max(1, (sampleRate * 0.04).roundToInt())
  private val bins = IntArray(BINS)
  private var sum = 0.0
  private var inBlock = 0
  private var counted = 0

  init {
    require(sampleRate in 8000..48000)
  }

  fun add(sample: Short) {
    val x = sample / 32768.0
    sum += x * x
    if (++inBlock >= blockSize) {
      // Mean square in dB. An all-zero block clamps to -120 dB and is then dropped below.
      val db = 10 * log10((sum / blockSize).coerceAtLeast(1e-12))
      inBlock = 0
      sum = 0.0
      if (db >= LOWEST_DB) {
        // 180 bins of 0.5 dB span -90..0 dB. A full-scale block at 0 dB would index 180, so it is
        // clamped into the top bin.
        bins[(((db - LOWEST_DB) / BIN_DB).toInt()).coerceIn(0, BINS - 1)]++
        counted++
      }
    }
  }

  fun floorDb(): Double? {
    if (counted == 0) return null
    // Tenth percentile, at least one block: 25 counted blocks give a target of 2.
    val target = max(1, (counted * PERCENTILE).toInt())
    var seen = 0
    bins.forEachIndexed { index, count ->
      seen += count
      // Returns the bin centre, e.g. index 60 gives -59.75 dB.
      if (seen >= target) return LOWEST_DB + (index + 0.5) * BIN_DB
    }
    return null
  }

  companion object {
    const val PERCENTILE = 0.10
    const val LOWEST_DB = -90.0
    const val BIN_DB = 0.5
    private const val BINS = 180
  }
}
