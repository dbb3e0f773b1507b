package com.valraro.relay.logic

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Slow voice levelling for the mono call path: automatic gain control under a fixed ceiling below
 * full scale, plus a peak limiter, so quiet calls are lifted without loud ones clipping. This is not
 * noise suppression: the slow RMS window moves gain over phrases and the limiter only catches peaks.
 * Allocation-free per sample.
 *
 * Two refinements on top of the core levelling:
 *  - magnitude-dependent gain ([staticGainDb]): full boost when quiet, unity at the target, and a
 *    1/2-slope taper for loud signal;
 *  - a boost-only noise gate ([gate]): boost ramps to zero towards the measured noise floor instead
 *    of a hard cut, so hiss is not amplified.
 *
 * @param noiseFloorDb the measured noise floor (the gate opens ~[GATE_ABOVE_FLOOR_DB] above it), or
 *   null for no gate. The gate and the transient freeze are only used when [level] is enabled.
 *   Boost ceiling rises with [level].
 */
class MonoDsp(
  sampleRate: Int,
  level: Int = 0,
  noiseFloorDb: Double? = null,
) {
  /**
   * One-pole coefficient for a 40 ms time constant. At 8000 Hz that is 320 samples, so rmsAlpha =
   * exp(-1/320) ≈ 0.9969.
   */
  private val rmsAlpha = exp(-1.0 / (RMS_WINDOW_SEC * sampleRate))
  private var squared = 0.0

  // Asymmetric gain smoothing: rise slowly towards a boost, fall fast towards a cut.
  private val gainUp = exp(-1.0 / (GAIN_RISE_SEC * sampleRate))
  private val gainDown = exp(-1.0 / (GAIN_FALL_SEC * sampleRate))
  private var gainDb = 0.0

  // Instant-attack / slow-release output limiter (see [process]).
  private val limiterRelease = exp(-1.0 / (LIMITER_RELEASE_SEC * sampleRate))
  private var limiter = 1.0

  // Boost cap for this level, and the boost-only gate threshold derived from the noise floor.
  private val maxBoost = maxBoostDb(level)
  private val gate = if (ClarityLevel.enabled(level) && noiseFloorDb != null) gateDb(noiseFloorDb) else null

  // Transient freeze: a fast envelope tracks instantaneous loudness. When it drops well below the
  // smoothed level, a rising gain is held instead of following the target. Only when the level is
  // enabled (see [holdOnDecay]).
  private val holdOnDecay = ClarityLevel.enabled(level)
  private val fastAlpha = exp(-1.0 / (sampleRate * FAST_MS / 1000.0))
  private var fastSquared = 0.0

  init {
    // This runs after the coefficients above are already computed from sampleRate. A rate outside
    // 8–48 kHz throws IllegalArgumentException.
    require(sampleRate in 8000..48000)
  }

  fun process(sample: Short): Short {
    // Scales to -1.0 up to just under 1.0.
    var x = sample / 32768.0
    squared = squared * rmsAlpha + (1.0 - rmsAlpha) * x * x
    // The 1e-6 floor keeps log10 finite on silence, so the level never reads below -120 dBFS.
    val levelDb = 20 * log10(sqrt(squared).coerceAtLeast(1e-6))
    var target = staticGainDb(levelDb, maxBoost, gate)

    // Transient freeze (see [holdOnDecay]): never let the gain *rise* across a fast drop; it keeps
    // the current gain instead.
    if (holdOnDecay) {
      fastSquared = fastSquared * fastAlpha + (1.0 - fastAlpha) * x * x
      val fastDb = 20 * log10(sqrt(fastSquared).coerceAtLeast(1e-6))
      // Only a rising target is held. A falling target always goes through, so cuts are never
      // delayed.
      if (target > gainDb && fastDb < levelDb - FREEZE_DB) target = gainDb
    }

    // A target below the current gain uses the 8 ms fall constant, and anything else uses the 150
    // ms rise constant.
    val smoothing = if (target < gainDb) gainDown else gainUp
    gainDb = gainDb * smoothing + (1.0 - smoothing) * target
    x *= 10.0.pow(gainDb / 20.0)
    // Instant-attack envelope limiter: the gain drops at once to keep the peak at the ceiling, then
    // recovers towards unity with the release time constant.
    val magnitude = abs(x)
    val required = if (magnitude > CEILING) CEILING / magnitude else 1.0
    // The limiter drops at once to the required gain and otherwise recovers towards 1.0. For
    // example, a peak of 1.2 needs 0.794 / 1.2 ≈ 0.66.
    limiter = min(required, limiterRelease * limiter + (1.0 - limiterRelease))
    x *= limiter
    // The clamp catches rounding past the ceiling, e.g. 26028.5 rounding up to 26029.
    return (x * 32768).roundToInt().coerceIn(-CEILING_PCM, CEILING_PCM).toShort()
  }

  companion object {
    // Quiet speech is lifted towards this level.
    const val TARGET_DB = -24.0

    // Base boost ceiling; the clarity level adds extra dB on top (see [maxBoostDb]).
    const val BASE_MAX_BOOST_DB = 12.0

    // Continuous noise gate: the gate threshold sits GATE_ABOVE_FLOOR_DB above the measured floor,
    // and the boost share ramps from zero at the threshold to full GATE_RAMP_DB above it.
    const val GATE_ABOVE_FLOOR_DB = 6.0
    const val GATE_RAMP_DB = 6.0
    // Lowest allowed gate threshold.
    const val GATE_MIN_DB = -70.0

    // Transient freeze (see [holdOnDecay]): the fast level must drop this far below the smoothed
    // level to hold the gain.
    const val FREEZE_DB = 6.0
    // Time constant of the fast envelope, in milliseconds.
    const val FAST_MS = 10.0

    // Slow RMS window.
    private const val RMS_WINDOW_SEC = 0.04

    // Asymmetric gain time constants: slow rise, fast fall.
    private const val GAIN_RISE_SEC = 0.15
    private const val GAIN_FALL_SEC = 0.008

    // Absolute output ceiling, about -2 dBFS.
    val CEILING = 10.0.pow(-0.1)

    // Output limiter release time constant.
    private const val LIMITER_RELEASE_SEC = 0.18
    /**
     * About 26028. It is declared after CEILING, which it reads.
     */
    val CEILING_PCM = (CEILING * 32768).toInt()

    fun maxBoostDb(level: Int): Double = ClarityLevel.extraGainDb(level) + BASE_MAX_BOOST_DB

    // Gate threshold: a few dB above the measured floor, never below GATE_MIN_DB.
    fun gateDb(noiseFloorDb: Double): Double = max(noiseFloorDb + GATE_ABOVE_FLOOR_DB, GATE_MIN_DB)

    /** Target gain (dB) for a level estimate: lift quiet signal towards [TARGET_DB] (bounded by
     *  [maxBoost]) and taper loud signal above about -18 dBFS. When a [gate] is given, the boost
     *  share is at least a continuous ramp from 0 at the gate to 1 above it. */
    fun staticGainDb(levelDb: Double, maxBoost: Double, gate: Double?): Double {
      // Map -50..-42 dBFS onto a 0 -> 1 boost share.
      var boost = ((levelDb + 50.0) / 8.0).coerceIn(0.0, 1.0)
      // Taking the max means the gate can only raise the share. With the gate at -60 dB, a -57 dB
      // level gets 0.5 where the fixed ramp gives 0.
      if (gate != null) boost = max(boost, ((levelDb - gate) / GATE_RAMP_DB).coerceIn(0.0, 1.0))
      val excess = levelDb + 18.0
      // At -30 dBFS the boost is min(6, maxBoost) × 1 = 6 dB, with no taper. The knee meets both
      // neighbours: 0 at excess -3 and -1.5 at excess +3.
      return (TARGET_DB - levelDb).coerceIn(0.0, maxBoost) * boost + when {
        excess <= -3.0 -> 0.0                     // quiet: pure boost
        excess >= 3.0 -> -excess / 2.0            // loud: 1/2-slope taper
        else -> -(excess + 3.0).pow(2) / 24.0     // knee between the two
      }
    }
  }
}
