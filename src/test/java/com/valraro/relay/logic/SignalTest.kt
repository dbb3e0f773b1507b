/*
 * Tests for the audio level code: the mono gain stage, the noise-floor estimator, the one-sided
 * call check, waveform envelopes and the waveform cache file format. Inputs are synthetic sine
 * tones and byte arrays of per-frame dB levels, so each expected number follows from the literals.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.OneSidedCheck.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class SignalTest {
    /**
     * A 400 Hz sine sampled at 8 kHz, which gives 20 samples per cycle, rounded to 16-bit samples.
     */
    private fun tone(amplitude: Double, samples: Int) = (0 until samples).map { (amplitude * sin(2 * PI * 400 * it / 8_000)).roundToInt().toShort() }

    private fun rms(xs: List<Short>) = sqrt(xs.sumOf { it.toDouble() * it } / xs.size)

    @Test fun monoDspLiftsQuietAndCapsLoud() {
        // With a 12 dB setting, -30 dB gains 6 dB, -18 dB loses 0.375 dB and -6 dB loses 6 dB. At
        // -57 dB there is no gain unless a -60 dB floor is supplied.
        assertEquals(6.0, MonoDsp.staticGainDb(-30.0, 12.0, null), 1e-9)
        assertEquals(-0.375, MonoDsp.staticGainDb(-18.0, 12.0, null), 1e-9)
        assertEquals(-6.0, MonoDsp.staticGainDb(-6.0, 12.0, null), 1e-9)
        assertEquals(0.0, MonoDsp.staticGainDb(-57.0, 12.0, null), 1e-9)
        assertEquals(6.0, MonoDsp.staticGainDb(-57.0, 12.0, -60.0), 1e-9)
        assertEquals(24.0, MonoDsp.maxBoostDb(6), 0.0)
        assertEquals(-70.0, MonoDsp.gateDb(-80.0), 0.0)
        // Amplitude 330 peaks near -40 dBFS, and the check compares only the last second, so the
        // first second is skipped.
        val quiet = tone(330.0, 16_000)
        val dsp = MonoDsp(8_000)
        val lifted = quiet.map(dsp::process)
        assertTrue(rms(lifted.takeLast(8_000)) > 2.5 * rms(quiet.takeLast(8_000)))
        val loud = MonoDsp(8_000, level = 4, noiseFloorDb = -60.0)
        assertTrue(tone(32_767.0, 8_000).map(loud::process).all { it in -MonoDsp.CEILING_PCM..MonoDsp.CEILING_PCM })
        // Sample rates below 8,000 Hz fail at construction.
        assertTrue(runCatching { MonoDsp(7_999) }.isFailure)
    }

    @Test fun noiseFloorIsALowPercentile() {
        val floor = NoiseFloor(8_000)
        assertNull(floor.floorDb())
        repeat(8_000) { floor.add(0) }
        assertNull(floor.floorDb())
        repeat(3_200) { floor.add(328) }
        repeat(6_400) { floor.add(3_277) }
        // 3,200 samples near -40 dBFS and 6,400 near -20 dBFS give -39.75, which sits near the
        // quiet third rather than the loud majority. A second of zeros alone gave no floor.
        assertEquals(-39.75, floor.floorDb()!!, 1e-9)
    }

    @Test fun oneSidedShape() {
        // Near speech in one of every four seconds, silence otherwise: audio came only one way.
        val oneWay = ByteArray(1_600) { if (it % 100 < 25) -20 else -80 }
        val stats = OneSidedCheck.stats(oneWay)!!
        // Each byte is one frame's level in dB; a quarter of the frames are at -20 and the rest at
        // -80.
        assertEquals(OneSidedCheck.Stats(1_600, -80, -20, 25, 0, 55), stats)
        assertEquals(Verdict.ONE_SIDED, OneSidedCheck.verdict(stats, 64_000, headset = false))
        assertEquals(Verdict.UNKNOWN, OneSidedCheck.verdict(stats, 64_000, headset = true))
        val twoWay = ByteArray(1_600) { when (it % 100) { in 0..24 -> -20; in 50..74 -> -45; else -> -80 } }
        // Adding a quarter of frames at -45 dB turns the verdict to TWO_SIDED.
        assertEquals(Verdict.TWO_SIDED, OneSidedCheck.verdict(OneSidedCheck.stats(twoWay), 64_000, false))
        assertNull(OneSidedCheck.stats(oneWay, 0, 1_499))
        assertEquals(Verdict.UNKNOWN, OneSidedCheck.verdict(OneSidedCheck.stats(ByteArray(1_600) { -60 }), 64_000, false))
        val levels = OneSidedCheck.Levels(8_000, maxFrames = 2)
        // Of 1,280 samples added, only maxFrames levels come out: -20 for the 3,277 run, then
        // -100.
        repeat(320) { levels.add(3_277) }
        repeat(320) { levels.add(0) }
        repeat(640) { levels.add(32_767) }
        assertEquals(listOf<Byte>(-20, -100), levels.toArray().toList())
        assertTrue(OneSidedCheck.showHint(enabled = true, judgedOneSided = true, shownBefore = false))
    }

    @Test fun waveEnvelope() {
        // Each bucket keeps its maximum, and levels are clamped to -100..0. Asking for more
        // buckets than there are inputs gives one bucket per input.
        assertEquals(listOf<Byte>(-10, -20), WaveEnvelope.peaks(byteArrayOf(-50, -10, -30, -40, -20), 2).toList())
        assertEquals(listOf<Byte>(-100, 0), WaveEnvelope.peaks(byteArrayOf(-120, 5), 9).toList())
        assertEquals(0, WaveEnvelope.peaks(ByteArray(0)).size)
        // For 100 peaks the limit lies between 4,400 and 4,500. Zero peaks never cover, and a zero
        // length is always covered.
        assertEquals(listOf(true, false, false, true), listOf(WaveEnvelope.covers(100, 4_400), WaveEnvelope.covers(100, 4_500), WaveEnvelope.covers(0, 1), WaveEnvelope.covers(5, 0)))
        val parts = listOf(WaveEnvelope.Part(1_000, byteArrayOf(-20)), WaveEnvelope.Part(1_000, byteArrayOf(-40)))
        // Parts are laid out by duration; -20 maps to 1 and -40 to 0.5, which fits a linear scale
        // from -60 dB at 0 up to the ceiling at 1.
        assertEquals(listOf(1f, 1f, 0.5f, 0.5f), WaveEnvelope.combine(parts, 4)!!.toList())
        assertNull(WaveEnvelope.combine(parts + null, 4))
        assertNull(WaveEnvelope.combine(listOf(WaveEnvelope.Part(0, byteArrayOf(-20))), 4))
        // A quiet part keeps the ceiling at -30 dB.
        assertEquals(listOf(0f, 0f, 0.5f, 0.5f), WaveEnvelope.combine(listOf(WaveEnvelope.Part(3_000, byteArrayOf(-90, -45))), 4)!!.toList())
        assertEquals(listOf(0.9f, 0.5f), WaveEnvelope.resample(floatArrayOf(0.1f, 0.9f, 0.5f, 0.2f), 2).toList())
        assertEquals(listOf(0.1f, 0.1f, 0.9f, 0.9f), WaveEnvelope.resample(floatArrayOf(0.1f, 0.9f), 4).toList())
    }

    @Test fun waveformCache() {
        val id = "0f1e2d3c-4b5a-6978-8a9b-acbdcedf0011"
        val key = WaveformCache.Key(1_000, 2_000)
        val bytes = WaveformCache.encode(key, byteArrayOf(-10, -100, 0))
        // Three peaks encode to 26 bytes, so 23 bytes surround the data. A different modified
        // time, a truncated buffer, a changed last byte or an empty peak array all decode to null.
        assertEquals(26, bytes.size)
        assertEquals(listOf<Byte>(-10, -100, 0), WaveformCache.decode(bytes, key)!!.toList())
        assertNull(WaveformCache.decode(bytes, key.copy(modified = 2_001)))
        assertNull(WaveformCache.decode(bytes.copyOf(25), key))
        assertNull(WaveformCache.decode(bytes.copyOf(10), key))
        assertNull(WaveformCache.decode(bytes.copyOf().also { it[25] = 1 }, key))
        assertNull(WaveformCache.decode(WaveformCache.encode(key, ByteArray(0)), key))
        assertEquals(listOf(id, id, null), listOf("$id.peaks", "$id.peaks.tmp", "x.peaks").map(WaveformCache::idOf))
        val other = id.replace('0', '1')
        // A cache file is orphaned when no other file shares its id. Here the .amr keeps the first
        // id's cache, and unrelated names are ignored.
        assertEquals(listOf("$other.peaks.tmp"), WaveformCache.orphans(listOf(WaveformCache.name(id), "$id.amr", "$other.peaks.tmp", "notes.txt")))
        assertEquals(emptyList<String>(), WaveformCache.orphans(WaveformCache.names(id) + "$id.part"))
        assertEquals("a:1:2|b:3:4", WaveformCache.sessionKey(listOf(WaveformCache.PartKey("a", 1, 2), WaveformCache.PartKey("b", 3, 4))))
    }
}
