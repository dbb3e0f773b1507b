/*
 * Covers BackupSidecar, which encodes call Meta as JSON, decodes and cleans it, names the sidecar
 * file beside an audio file and reads CubeProps. Also covers the writer and strict parser of
 * MiniJson.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BackupSidecarTest {
    private val session = "0f1e2d3c-4b5a-6978-8a9b-acbdcedf0011"

    @Test fun sidecarRoundTrips() {
        val meta = BackupSidecar.Meta(
            session, part = 1, parts = 2, startedAt = 1_000, durationMs = 5_000, service = "kakao",
            direction = "incoming", name = "Kim Mina", note = "line 1\nline 2", starred = true, marks = listOf(10, 20),
        )
        assertEquals(meta, BackupSidecar.decode(BackupSidecar.encode(meta)))
        val signal = meta.copy(service = ImportNames.parse("signal_20240501143000_Bob.m4a").service)
        assertEquals(signal, BackupSidecar.decode(BackupSidecar.encode(signal)))
        // nameFor swaps the .m4a ending for .tencia.json and leaves the rest of the name as it is.
        assertEquals("2024-05-01 14-30 카카오톡 · Kim.tencia.json", BackupSidecar.nameFor("2024-05-01 14-30 카카오톡 · Kim.m4a"))
    }

    @Test fun decodeRejectsAndCleans() {
        assertNull(BackupSidecar.decode("""{"parts":1}"""))
        // An object without the tencia key gives null, and so does the second object despite
        // having one. Neither yields a partial Meta.
        assertNull(BackupSidecar.decode("""{"tencia":1,"parts":2,"part":2}"""))
        assertNull(BackupSidecar.decode("not json"))
        val meta = BackupSidecar.decode(
            """{"tencia":2,"service":"fax","direction":"up","session":"nope","name":"  A \t B ","marks":[5,-1,5,"x"]}""",
        )!!
        // An unknown service and direction both become "unknown", and a malformed session becomes
        // null. The name has its whitespace collapsed and trimmed, and marks keep one copy of each
        // non-negative number.
        assertEquals(listOf("unknown", "unknown", null, "A B", listOf(5L)), listOf(meta.service, meta.direction, meta.session, meta.name, meta.marks))
    }

    @Test fun cubeProps() {
        val props = BackupSidecar.cubeProps(
            """{"callee":"Lee","comment":"call back","starred":"TRUE","tlm":"300 x 100 100","direction":"Outgoing","duration":"61000"}""",
        )
        // starred accepts "TRUE" in any case. tlm yields its numbers sorted, without the
        // non-numeric token. direction is lowercased and duration is read as a number.
        assertEquals(BackupSidecar.CubeProps("Lee", "call back", true, listOf(100L, 300L), "outgoing", 61_000L), props)
        assertEquals("unknown", BackupSidecar.cubeProps("""{"direction":"sideways","duration":"0"}""")!!.direction)
    }

    @Test fun miniJsonReadsWhatItWrites() {
        // Integers come back as Long and null values keep their keys. Quotes, backslashes,
        // newlines, control characters and non-ASCII characters all survive the round trip.
        val text = MiniJson.write(mapOf("s" to "q\"\\\n\u0001é", "n" to 7, "l" to 5_000_000_000L, "b" to false, "a" to listOf(1, "x"), "z" to null))
        assertEquals(
            mapOf("s" to "q\"\\\n\u0001é", "n" to 7L, "l" to 5_000_000_000L, "b" to false, "a" to listOf(1L, "x"), "z" to null),
            MiniJson.obj(text),
        )
        assertEquals(mapOf("o" to mapOf("d" to 1.5, "u" to "\u00e9/")), MiniJson.obj(""" { "o" : { "d" : 1.5e0 , "u" : "\u00E9\/" } } """))
        // Each case breaks strict JSON (empty input, top-level array, trailing comma, leading
        // zero, trailing text, missing colon, bad literal, unknown escape), and each must give
        // null.
        for (bad in listOf("", "[1]", "{\"a\":1,}", "{\"a\":01}", "{\"a\":1} x", "{\"a\" 1}", "{\"a\":tru}", "{\"a\":\"\\q\"}")) {
            assertNull(bad, MiniJson.obj(bad))
        }
    }
}
