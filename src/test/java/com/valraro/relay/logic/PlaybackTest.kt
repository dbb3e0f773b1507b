/*
 * Exercises the playback helpers: the media notice's view and visibility, the choice and routing
 * of audio output, saved resume positions and speed steps, and the volume-key double press. Each
 * check calls a function with hand-built inputs, mostly copies of the shared playing snapshot, and
 * compares the returned value.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.PlaybackNotice.Phase
import com.valraro.relay.logic.PlaybackNotice.Snapshot
import com.valraro.relay.logic.PlaybackOutput.Choice
import com.valraro.relay.logic.PlaybackOutput.Chip
import com.valraro.relay.logic.PlaybackOutput.Outputs
import com.valraro.relay.logic.PlaybackOutput.Route
import com.valraro.relay.logic.VolumeKeyPolicy.Key
import com.valraro.relay.logic.VolumeKeyPolicy.Press
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest {
    /**
     * The snapshot has its position past its duration and a zero speed, so the view's clamping
     * shows in the notice test.
     */
    private val playing = Snapshot(true, preparing = false, paused = false, positionMs = 95_000, durationMs = 90_000, speed = 0f, appVisible = false, locked = true)

    @Test fun notice() {
        // Position is cut to the 90 000 duration, speed 0 reads as 1, and a locked screen asks for
        // a neutral title.
        assertEquals(PlaybackNotice.View(Phase.PLAYING, 90_000, 90_000, 1f, seekable = true, neutralTitle = true), PlaybackNotice.view(playing))
        // Paused outranks preparing, negative times become 0, and a zero duration leaves the
        // notice unseekable.
        assertEquals(PlaybackNotice.View(Phase.PAUSED, 0, 0, 0f, seekable = false, neutralTitle = false),
            PlaybackNotice.view(playing.copy(paused = true, preparing = true, positionMs = -5, durationMs = -1, locked = false)))
        assertEquals(Phase.BUFFERING, PlaybackNotice.view(playing.copy(preparing = true))!!.phase)
        assertNull(PlaybackNotice.view(playing.copy(hasPlayer = false)))
        // A hidden notice appears only while playing, but once shown it stays through a pause; the
        // app becoming visible takes it down.
        assertTrue(PlaybackNotice.shown(wasShown = false, playing))
        assertFalse(PlaybackNotice.shown(wasShown = false, playing.copy(paused = true)))
        assertTrue(PlaybackNotice.shown(wasShown = true, playing.copy(paused = true)))
        assertFalse(PlaybackNotice.shown(wasShown = true, playing.copy(appVisible = true)))
        assertTrue(PlaybackNotice.sessionActive(shown = false, playing.copy(appVisible = true)))
        assertEquals(listOf(-10_000L, 10_000L, null), listOf(PlaybackNotice.ACTION_BACK, PlaybackNotice.ACTION_FORWARD, PlaybackNotice.ACTION_TOGGLE).map(PlaybackNotice::skipOf))
        // Linger is over once 600 000 ms have passed since a stamp of 1, while a zero stamp is not
        // over even at 900 000.
        assertTrue(PlaybackNotice.lingerOver(1, 600_001))
        assertFalse(PlaybackNotice.lingerOver(0, 900_000))
    }

    @Test fun output() {
        val all = Outputs(earpiece = true, wired = false, bluetooth = true)
        val none = Outputs(false, false, false)
        // An unmatched name such as "Speaker" falls back to AUTO.
        assertEquals(Choice.AUTO, PlaybackOutput.parse("Speaker"))
        assertEquals(Chip.Pick(Choice.EARPIECE, listOf(Choice.AUTO, Choice.SPEAKER, Choice.EARPIECE, Choice.BLUETOOTH)), PlaybackOutput.chip(Choice.EARPIECE, all))
        // A saved BLUETOOTH choice shows as AUTO when no Bluetooth output exists, and BLUETOOTH
        // drops out of the list.
        assertEquals(Chip.Pick(Choice.AUTO, listOf(Choice.AUTO, Choice.SPEAKER, Choice.EARPIECE)), PlaybackOutput.chip(Choice.BLUETOOTH, all.copy(bluetooth = false)))
        assertEquals(Chip.Headset, PlaybackOutput.chip(Choice.AUTO, all.copy(wired = true)))
        assertEquals(Chip.Hidden, PlaybackOutput.chip(Choice.SPEAKER, none))
        assertEquals(Route.EARPIECE, PlaybackOutput.route(Choice.AUTO, atEar = true, all))
        // A wired output overrides an explicit EARPIECE choice and routes as MEDIA; with no
        // outputs every choice ends as MEDIA.
        assertEquals(Route.MEDIA, PlaybackOutput.route(Choice.EARPIECE, atEar = false, all.copy(wired = true)))
        assertEquals(Route.SPEAKER, PlaybackOutput.route(Choice.SPEAKER, false, all))
        assertEquals(Route.MEDIA, PlaybackOutput.route(Choice.SPEAKER, false, none))
        assertEquals(Route.MEDIA, PlaybackOutput.route(Choice.EARPIECE, true, none))
        assertTrue(PlaybackOutput.reopen(Route.MEDIA, Route.EARPIECE))
        assertFalse(PlaybackOutput.reopen(null, Route.EARPIECE))
        assertFalse(PlaybackOutput.reopen(Route.MEDIA, Route.SPEAKER))
        assertTrue(PlaybackOutput.holdsMode(Route.EARPIECE, 30))
        assertFalse(PlaybackOutput.holdsMode(Route.EARPIECE, 31))
        assertTrue(PlaybackOutput.watchesEar(Choice.AUTO, all))
        assertFalse(PlaybackOutput.watchesEar(Choice.EARPIECE, all))
        assertTrue(PlaybackOutput.atEar(true, -3f))
        assertFalse(PlaybackOutput.atEar(true, 9.8f))
        // reopenAt takes 1 500 from 4 000 when both flags hold and 500 when only the second does,
        // leaves it when the second is false, and clamps 1 000 - 1 500 to 0.
        assertEquals(listOf(2_500L, 3_500L, 4_000L, 0L), listOf(PlaybackOutput.reopenAt(4_000, true, true), PlaybackOutput.reopenAt(4_000, false, true), PlaybackOutput.reopenAt(4_000, true, false), PlaybackOutput.reopenAt(1_000, true, true)))
        assertEquals(listOf(Int.MIN_VALUE, 0, 3), listOf(PlaybackOutput.volumeStream(false, Route.EARPIECE), PlaybackOutput.volumeStream(true, Route.EARPIECE), PlaybackOutput.volumeStream(true, Route.MEDIA)))
        assertEquals(300L, PlaybackOutput.settleMs(toEar = true))
    }

    @Test fun resumeAndSpeed() {
        assertEquals(1_500L, PlaybackResume.position("1500"))
        assertEquals(1_500L, PlaybackResume.position(PlaybackResume.encode(1_500, 99)))
        assertNull(PlaybackResume.position("0:5"))
        assertNull(PlaybackResume.position("x"))
        // A stop 800 ms before the 60 000 end resets to 0, 1 001 ms before keeps the position, and
        // a zero duration keeps it too.
        assertEquals(listOf(0L, 58_999L, 70_000L), listOf(PlaybackResume.afterStop(59_200, 60_000), PlaybackResume.afterStop(58_999, 60_000), PlaybackResume.afterStop(70_000, 0)))
        // With max 2 the unparsable "bad" goes first, then the entry with the smallest number
        // after the colon, "old", leaving "new" and "mid".
        assertEquals(listOf("bad", "old"), PlaybackResume.overflow(mapOf("new" to "1:30", "old" to "1:10", "bad" to "1", "mid" to "1:20"), max = 2))
        assertEquals(emptyList<String>(), PlaybackResume.overflow(mapOf("a" to "1:1")))
        // Speeds step through a fixed list and wrap from 2.0 to 0.5; 3, off the list, also wraps,
        // and 0.6 moves to 0.75.
        assertEquals(listOf(1.25f, 0.5f, 0.5f, 0.75f), listOf(1.0f, 2.0f, 3f, 0.6f).map(PlaybackSpeed::next))
        // of snaps 0.7505 to 0.75 but sends 1.3 to 1.0 rather than the nearer 1.25.
        assertEquals(listOf(0.75f, 1.0f), listOf(0.7505f, 1.3f).map(PlaybackSpeed::of))
    }

    @Test fun volumeKeys() {
        val first = VolumeKeyPolicy.press(null, Key.UP, 1_000, repeat = false)
        assertEquals(VolumeKeyPolicy.Step(false, Press(Key.UP, 1_000)), first)
        assertEquals(VolumeKeyPolicy.Step(false, first.next), VolumeKeyPolicy.press(first.next, Key.UP, 1_100, repeat = true))
        // A second non-repeat UP within 700 ms of the first fires and clears the pending press;
        // 701 ms, the other key or an earlier time does not fire.
        assertEquals(VolumeKeyPolicy.Step(true, null), VolumeKeyPolicy.press(first.next, Key.UP, 1_700, repeat = false))
        assertFalse(VolumeKeyPolicy.press(first.next, Key.UP, 1_701, repeat = false).fire)
        assertFalse(VolumeKeyPolicy.press(first.next, Key.DOWN, 1_200, repeat = false).fire)
        assertFalse(VolumeKeyPolicy.press(first.next, Key.UP, 900, repeat = false).fire)
        assertEquals(listOf(Key.UP, Key.DOWN, null), listOf(24, 25, 26).map(VolumeKeyPolicy::key))
        assertEquals(listOf(true, true, false), listOf(1, 4, 2).map(VolumeToggleGate::ringing))
        // A toggle 249 ms after a nonzero stamp is a duplicate; 250 ms, a zero stamp or a time
        // going backwards is not.
        assertTrue(VolumeToggleGate.isDuplicate(1_000, 1_249))
        assertFalse(VolumeToggleGate.isDuplicate(1_000, 1_250))
        assertFalse(VolumeToggleGate.isDuplicate(0, 100))
        assertFalse(VolumeToggleGate.isDuplicate(1_000, 999))
    }
}
