/*
 * Checks that a Drive listing page is parsed into file entries and import records. It also checks
 * that the request path and RFC 3339 times are built and read strictly; parse produces the page
 * that toImportFile and importable then consume.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class DriveListingTest {
    @Test fun parsesPageIntoImportFiles() {
        val page = DriveListing.parse(
            """{"nextPageToken":"t2","files":[
              {"id":"a","name":"x.m4a","size":"2048","md5Checksum":"ABC","modifiedTime":"2026-07-04T10:00:00.5+02:00",
               "parents":["", "p1"],"mimeType":"audio/mp4","appProperties":{"tenciaPart":"k1","tenciaMerged":"1"}},
              {"id":"b","name":"x.tencia.json","appProperties":{"tenciaSidecar":"a"}},
              {"name":"no id"}, 5]}""",
        )!!
        assertEquals("t2", page.next)
        // Only the two objects with an id survive; the entry without an id and the bare number are
        // dropped.
        assertEquals(2, page.files.size)
        // The size string becomes 2048 and the checksum is lowercased. The blank parent is skipped
        // in favour of "p1", and 10:00:00.5 at +02:00 becomes 08:00:00.500 UTC.
        assertEquals(
            ImportFile("a", "x.m4a", 2048, 1_783_152_000_500, "abc", "k1", "p1"),
            DriveListing.toImportFile(page.files[0]),
        )
        val sidecar = page.files[1]
        // A missing size reads as -1, a missing time as 0 and a missing type as empty. The sidecar
        // property supplies the pair key.
        assertEquals(listOf(-1L, "a", 0L, ""), listOf(sidecar.size, DriveListing.toImportFile(sidecar).pairKey, sidecar.modified, sidecar.mimeType))
        assertFalse(DriveListing.importable(sidecar))
        // A files value that is not an array fails the whole page, and a blank page token means
        // there is no next page.
        assertNull(DriveListing.parse("""{"files":{}}"""))
        assertNull(DriveListing.parse("""{"files":[],"nextPageToken":" "}""")!!.next)
    }

    @Test fun pathAndDates() {
        // A space is encoded as %20 and a plus as %2B, so the page token survives the query string
        // unchanged.
        assertEquals(
            "files?q=trashed%20%3D%20false%20and%20mimeType%20%21%3D%20%27application%2Fvnd.google-apps.folder%27" +
                "&spaces=drive&pageSize=10&fields=nextPageToken%2Cfiles%28id%2Cname%2Csize%2Cmd5Checksum%2CmodifiedTime" +
                "%2Cparents%2CmimeType%2CappProperties%29&pageToken=a%2Bb%20c",
            DriveListing.path("a+b c", 10),
        )
        // An impossible date and an out-of-range offset both read as 0 instead of throwing.
        assertEquals(0L, DriveListing.rfc3339("2026-02-30T10:00:00Z"))
        assertEquals(0L, DriveListing.rfc3339("2026-07-04T10:00:00+24:00"))
        // A space separator and a lowercase z are accepted, and digits past milliseconds are cut,
        // leaving 123.
        assertEquals(1_783_159_200_123, DriveListing.rfc3339("2026-07-04 10:00:00.123456z"))
    }
}
