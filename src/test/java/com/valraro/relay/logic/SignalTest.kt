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
    private fun tone(amplitude: Double, samples: Int) = (0 until samples).map { (amplitude * sin(2 * PI * 400 * it / 8_000)).roundToInt().toShort() }

    private fun rms(xs: List<Short>) = sqrt(xs.sumOf { it.toDouble() * it } / xs.size)

    @Test fun monoDspLiftsQuietAndCapsLoud() {
        assertEquals(6.0, MonoDsp.staticGainDb(-30.0, 12.0, null), 1e-9)
        assertEquals(-0.375, MonoDsp.staticGainDb(-18.0, 12.0, null), 1e-9)
        assertEquals(-6.0, MonoDsp.staticGainDb(-6.0, 12.0, null), 1e-9)
        assertEquals(0.0, MonoDsp.staticGainDb(-57.0, 12.0, null), 1e-9)
        assertEquals(6.0, MonoDsp.staticGainDb(-57.0, 12.0, -60.0), 1e-9)
        assertEquals(24.0, MonoDsp.maxBoostDb(6), 0.0)
        assertEquals(-70.0, MonoDsp.gateDb(-80.0), 0.0)
        val quiet = tone(330.0, 16_000)
        val dsp = MonoDsp(8_000)
        val lifted = quiet.map(dsp::process)
        assertTrue(rms(lifted.takeLast(8_000)) > 2.5 * rms(quiet.takeLast(8_000)))
        val loud = MonoDsp(8_000, level = 4, noiseFloorDb = -60.0)
        assertTrue(tone(32_767.0, 8_000).map(loud::process).all { it in -MonoDsp.CEILING_PCM..MonoDsp.CEILING_PCM })
        assertTrue(runCatching { MonoDsp(7_999) }.isFailure)
    }

    @Test fun noiseFloorIsALowPercentile() {
        val floor = NoiseFloor(8_000)
        assertNull(floor.floorDb())
        repeat(8_000) { floor.add(0) }
        assertNull(floor.floorDb())
        repeat(3_200) { floor.add(328) }
        repeat(6_400) { floor.add(3_277) }
        assertEquals(-39.75, floor.floorDb()!!, 1e-9)
    }

    @Test fun oneSidedShape() {
        // Near speech in one of every four seconds, silence otherwise: audio came only one way.
        val oneWay = ByteArray(1_600) { if (it % 100 < 25) -20 else -80 }
        val stats = OneSidedCheck.stats(oneWay)!!
        assertEquals(OneSidedCheck.Stats(1_600, -80, -20, 25, 0, 55), stats)
        assertEquals(Verdict.ONE_SIDED, OneSidedCheck.verdict(stats, 64_000, headset = false))
        assertEquals(Verdict.UNKNOWN, OneSidedCheck.verdict(stats, 64_000, headset = true))
        val twoWay = ByteArray(1_600) { when (it % 100) { in 0..24 -> -20; in 50..74 -> -45; else -> -80 } }
        assertEquals(Verdict.TWO_SIDED, OneSidedCheck.verdict(OneSidedCheck.stats(twoWay), 64_000, false))
        assertNull(OneSidedCheck.stats(oneWay, 0, 1_499))
        assertEquals(Verdict.UNKNOWN, OneSidedCheck.verdict(OneSidedCheck.stats(ByteArray(1_600) { -60 }), 64_000, false))
        val levels = OneSidedCheck.Levels(8_000, maxFrames = 2)
        repeat(320) { levels.add(3_277) }
        repeat(320) { levels.add(0) }
        repeat(640) { levels.add(32_767) }
        assertEquals(listOf<Byte>(-20, -100), levels.toArray().toList())
        assertTrue(OneSidedCheck.showHint(enabled = true, judgedOneSided = true, shownBefore = false))
    }
}
