/*
 * Exercises HelperRecorder against Robolectric's MediaRecorder and MediaExtractor shadows, with
 * RefusingRecorder able to reject chosen audio sources. Tests start a recording and write fake
 * part files with encoded to stand in for the encoder. They move the shadow clock with elapse to
 * give runs a length, and fire recorder info events through info to drive seamless rotation.
 * Because the companion state is shared, refused must be cleared after each test; reset does that
 * and also stops the recorder.
 */
package com.valraro.relay.helper

import android.content.Context
import android.media.MediaFormat
import android.media.MediaRecorder
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Robolectric's recorder, refusing the sources in [refused] and keeping the last one made. */
@Implements(MediaRecorder::class)
class RefusingRecorder : ShadowMediaRecorder() {
    /**
     * The MediaRecorder this shadow belongs to, kept so tests can reach it through last.
     */
    @RealObject private lateinit var real: MediaRecorder

    @Implementation
    override fun setAudioSource(audioSource: Int) {
        // Thrown before super and before last is set, so a refused recorder never becomes last.
        if (audioSource in refused) throw IllegalStateException("source $audioSource refused")
        last = real
        super.setAudioSource(audioSource)
    }

    companion object {
        /**
         * Static and shared across tests, hence cleared in HelperRecorderTest's reset.
         */
        var refused = emptySet<Int>()
        var last: MediaRecorder? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RefusingRecorder::class])
class HelperRecorderTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val recorder = HelperRecorder(app)

    /** Stands in for the encoder: the part's bytes, and its duration as MediaExtractor reads it. */
    private fun encoded(name: String, bytes: Int, durationUs: Long = 0): File =
        File(HelperRecorder.audioDir(app).apply { mkdirs() }, name).apply {
            // Zero bytes, since only the size matters to the kb figure.
            writeBytes(ByteArray(bytes))
            val format = MediaFormat().apply { setLong(MediaFormat.KEY_DURATION, durationUs) }
            // Registered by path, so a MediaExtractor opened on this file reports the given
            // duration.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(absolutePath), format, ByteArray(0))
        }

    /**
     * Advances the shadow SystemClock, against which run lengths are measured here.
     */
    private fun elapse(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    private fun info(what: Int) {
        // Only the last accepted recorder receives the event, so info must follow a successful
        // start.
        val mr = RefusingRecorder.last!!
        Shadow.extract<RefusingRecorder>(mr).infoListener.onInfo(mr, what, 0)
    }

    @After fun reset() {
        recorder.stop()
        RefusingRecorder.refused = emptySet()
    }

    @Test fun recordsAPartAndNotesTheRun() {
        // Arguments: part name, audio source 6, 44,100 Hz and 64,000 bits per second.
        assertTrue(recorder.start("s.m4a", 6, 44_100, 64_000))
        assertEquals(6, recorder.openedSource)
        val shadow = Shadow.extract<RefusingRecorder>(RefusingRecorder.last)
        // Expects MPEG-4 with AAC, one channel, at the requested rate.
        assertEquals(listOf(MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, 1, 44_100),
            listOf(shadow.outputFormat, shadow.audioEncoder, shadow.audioChannels, shadow.audioSamplingRate))
        val part = encoded("s.m4a", 3_000, durationUs = 90_500_000)
        assertEquals(part.path, shadow.outputPath)
        elapse(3_000)
        val stats = recorder.stop()
        // ms comes from the clock, not from the file, and kb rounds down: 3,000 bytes divided by
        // 1,024 gives 2.
        assertEquals(listOf(part, 3_000L, 2L, listOf("s.m4a")), listOf(stats.file, stats.ms, stats.kb, stats.parts))
        assertEquals(listOf(3_000L, 2L), HelperRecorder.lastNote(app)!!.let { listOf(it.ms, it.kb) })
        // Microseconds become milliseconds, so 90,500,000 gives 90,500; a missing file gives 0.
        assertEquals(90_500L, HelperRecorder.playableMs(part))
        assertEquals(0L, HelperRecorder.playableMs(File(part.parent, "missing.m4a")))
    }

    @Test fun rotatesIntoTheReservedPart() {
        recorder.nextName = { "s-2.m4a" }
        var limits = 0
        recorder.onSegmentLimit = { limits++ }
        // A segment length turns on seamless mode, where parts switch through the recorder's
        // next-output-file events.
        assertTrue(recorder.start("s.m4a", 6, 44_100, 64_000, segmentMs = 60_000))
        assertTrue(recorder.seamless)
        // The approaching-limit event makes the recorder create the reserved next file.
        info(MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING)
        assertTrue(File(HelperRecorder.audioDir(app), "s-2.m4a").exists())
        encoded("s.m4a", 2_048)
        elapse(2_000)
        // The switch event closes the first part, which then appears in partNames.
        info(MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED)
        assertEquals(listOf("s.m4a"), recorder.partNames())
        // The reached-limit event only calls onSegmentLimit, and only once.
        info(MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
        assertEquals(1, limits)
        encoded("s-2.m4a", 1_024)
        elapse(1_000)
        val stats = recorder.stop()
        // Totals cover both parts: 2,000 plus 1,000 ms, and 2,048 plus 1,024 bytes, which is 3 kb.
        assertEquals(listOf("s-2.m4a", 3_000L, 3L, listOf("s.m4a", "s-2.m4a")), listOf(stats.name, stats.ms, stats.kb, stats.parts))
    }

    @Test fun rotateClosesThePartAndOpensTheNext() {
        assertTrue(recorder.start("s.m4a", 6, 44_100, 64_000))
        // With no file written for the open part, rotate fails.
        assertFalse(recorder.rotate("s-2.m4a"))
        assertTrue(recorder.start("s.m4a", 6, 44_100, 64_000))
        encoded("s.m4a", 2_048)
        // Once the part has bytes on disk, rotate closes it, lists it and keeps recording.
        assertTrue(recorder.rotate("s-2.m4a"))
        assertEquals(listOf("s.m4a"), recorder.partNames())
        assertTrue(recorder.running)
    }

    @Test fun fallsBackAndSwitchesSources() {
        RefusingRecorder.refused = setOf(6)
        // Source 6 is refused, so the recorder falls back and opens source 1 instead.
        assertTrue(recorder.start("s.m4a", 6, 48_000, 128_000))
        assertEquals(1, recorder.openedSource)
        assertTrue(recorder.failedToOpen(6))
        RefusingRecorder.refused = setOf(9)
        encoded("s.m4a", 2_048)
        // The refused alternative gives the previous source back.
        assertTrue(recorder.switchSource("s-2.m4a", 9))
        assertEquals(1, recorder.openedSource)
        assertFalse(recorder.switchedForSilence)
        encoded("s-2.m4a", 2_048)
        // An accepted switch changes the source and sets switchedForSilence; each switch closes
        // the current part.
        assertTrue(recorder.switchSource("s-3.m4a", 7))
        assertEquals(7, recorder.openedSource)
        assertTrue(recorder.switchedForSilence)
        assertEquals(listOf("s.m4a", "s-2.m4a"), recorder.partNames())
    }

    @Test fun warnsOfSilenceInEveryRun() {
        // A thread-safe list, since warnings arrive while the test thread sleeps.
        val warnings = CopyOnWriteArrayList<String>()
        recorder.onSilenced = { warnings += it }
        repeat(2) {
            assertTrue(recorder.start("s$it.m4a", 6, 44_100, 64_000))
            // maxAmplitude reads 0 here: zeros from past the grace period warn after ZERO_WARN_MS.
            elapse(2_000)
            // Real sleeps give the recorder's background checks time to run between clock jumps.
            Thread.sleep(600)
            elapse(11_000)
            Thread.sleep(600)
            recorder.stop()
        }
        // One warning per run: the second run warns again after the first stopped.
        assertEquals(listOf("zero", "zero"), warnings)
    }

    @Test fun sweepDropsAudioOlderThanThreeDays() {
        // 73 hours old, just over the three-day limit of 72 hours.
        val old = encoded("old.m4a", 10).apply { setLastModified(System.currentTimeMillis() - 73 * 3_600_000L) }
        val fresh = encoded("fresh.m4a", 10)
        HelperRecorder.sweep(app)
        assertEquals(listOf(false, true), listOf(old.exists(), fresh.exists()))
    }
}
