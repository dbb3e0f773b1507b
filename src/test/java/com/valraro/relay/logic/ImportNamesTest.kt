/*
 * Exercises how recording file names are parsed into origin, start time, service, counterpart,
 * direction, precision and segment, trying three naming schemes in turn. It also covers the text
 * helpers that clean names. Times are read in UTC, so the expected millisecond values are fixed.
 */
package com.valraro.relay.logic

import com.valraro.relay.logic.ImportNames.Origin
import com.valraro.relay.logic.ImportNames.Parsed
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.TimeZone

class ImportNamesTest {
    private val utc = TimeZone.getTimeZone("UTC")
    private val at = 1_714_573_800_000L // 2024-05-01 14:30:00 UTC

    private fun parse(name: String) = ImportNames.parse(name, zone = utc)

    @Test fun cubeNames() {
        // A doubled underscore in the name part stands for one underscore. Second-level stamps
        // carry 1_000 ms precision.
        assertEquals(Parsed(Origin.CUBE, at, "whatsapp", "John_Doe", precisionMs = 1_000), parse("whatsapp_20240501143000_John__Doe.m4a"))
        // The arrow marks the direction, and a bracketed phone number after the name is dropped.
        assertEquals(Parsed(Origin.CUBE, at, "kakao", "Kim", "incoming", 1_000), parse("Kim ↙ (kakao) 2024-05-01 14-30-00.m4a"))
        assertEquals(Parsed(Origin.CUBE, at, "phone", "Lee", "outgoing", 1_000), parse("2024-05-01 14-30-00 (phone) Lee (+82 10-1234-5678) ↗.amr"))
        // These names give no counterpart, and an unrecognised bracketed service becomes
        // "unknown".
        assertEquals(Parsed(Origin.CUBE, at, "zoom", null, "unknown", 1_000), parse("Team sync (zoom) 2024-05-01 14-30-00.m4a"))
        assertEquals(Parsed(Origin.CUBE, at, "unknown", null, "unknown", 1_000), parse("Unknown (other) 2024-05-01 14-30-00.m4a"))
        // A date that does not parse strictly falls through to the other strategies.
        assertEquals(Origin.OTHER, parse("whatsapp_20240231143000_X.m4a").origin)
    }

    @Test fun tenciaNames() {
        // Minute-level names carry 60_000 ms precision. The visible segment 2 is stored as 1, and
        // the trailing copy counter " (2)" is ignored.
        assertEquals(
            Parsed(Origin.TENCIA, at, "kakao", "홍길동", precisionMs = 60_000, segment = 1),
            parse("2024-05-01 14-30 카카오톡 · 홍길동 (2구간) (2).m4a"),
        )
        assertEquals(Parsed(Origin.TENCIA, at, "whatsapp", "Kim", precisionMs = 60_000, segment = 2), parse("2024-05-01 14-30 WhatsApp · Kim (part 3).m4a"))
        // The bare call label maps to the unknown service, and with no separator there is no
        // counterpart.
        assertEquals(Parsed(Origin.TENCIA, at, "unknown", null, precisionMs = 60_000), parse("2024-05-01 14-30 통화.m4a"))
        assertEquals(Parsed(Origin.TENCIA, at, "unknown", "Bob", precisionMs = 60_000), parse("2024-05-01 14-30 통화 · Bob.m4a"))
        assertEquals(Parsed(Origin.TENCIA, at, "signal", "Bob", precisionMs = 60_000), parse("2024-05-01 14-30 Signal · Bob.m4a"))
        // Extra segment patterns can be passed in; here "#4" gives segment 3.
        assertEquals(
            Parsed(Origin.TENCIA, at, "phone", "Ann", precisionMs = 60_000, segment = 3),
            ImportNames.tencia("2024-05-01 14-30 전화 · Ann #4.m4a", segments = listOf(Regex(""" #(\d+)$""")), zone = utc),
        )
    }

    @Test fun stampedAndOtherNames() {
        // A yyMMdd_HHmmss stamp after a text prefix gives second precision, with the name taken
        // from just before the stamp.
        assertEquals(Parsed(Origin.OTHER, at, counterpart = "홍길동", precisionMs = 1_000), parse("통화 녹음 홍길동_240501_143000.m4a"))
        assertEquals(Parsed(Origin.OTHER, at, counterpart = "Kim", precisionMs = 60_000), parse("Call_20240501-1430_Kim.mp3"))
        // The seconds in the stamp are added: 15 s gives at + 15_000.
        assertEquals(Parsed(Origin.OTHER, at + 15_000, counterpart = null, precisionMs = 1_000), parse("recording 2024-05-01 14-30-15.m4a"))
        // With no stamp, the stem becomes the counterpart, with underscores turned into spaces and
        // runs of spaces folded.
        assertEquals(Parsed(Origin.OTHER, null, counterpart = "My voice memo"), parse("My_voice  memo.m4a"))
        // A stem made only of underscores leaves no counterpart.
        assertEquals(Parsed(Origin.OTHER, null, counterpart = null), parse("__.m4a"))
    }

    @Test fun nameRules() {
        // Control characters are removed, whitespace is collapsed and the ends are trimmed. Blank
        // input gives null, and long input is cut to 80.
        assertEquals("A B", ImportNames.cleanName(" A\u0000\n B "))
        assertEquals(null, ImportNames.cleanName(" \t "))
        assertEquals(80, ImportNames.cleanName("x".repeat(100))!!.length)
        // Cutting at 3 would split the surrogate pair, so the whole pair is dropped.
        assertEquals("ab", ImportNames.cut("ab\uD83D\uDE00", 3))
        assertEquals("a.b", ImportNames.stem("a.b.m4a"))
        // A name that is only an extension keeps it as the stem.
        assertEquals(".m4a", ImportNames.stem(".m4a"))
        assertEquals("a b", ImportNames.fold("\u0001a \t\n b "))
    }
}
