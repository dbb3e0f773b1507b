/*
 * Tests for the WebDAV helpers: parsing a PROPFIND multistatus into file entries, decoding XML and
 * percent escapes, shaping folder paths and names, Basic auth and mapping status codes.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Test

class WebDavTest {
    @Test fun parsesMultistatus() {
        val xml = """<?xml version="1.0" encoding="utf-8"?>
            <d:multistatus xmlns:d="DAV:">
              <d:response><d:href>/dav/Rec/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype></d:prop>
                <d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>
              <!-- <d:response><d:href>/dav/Rec/commented.m4a</d:href></d:response> -->
              <d:response><d:href>https://nas.example:5006/dav/Rec/A%20%26%20B.m4a?x=1</d:href>
                <d:propstat><d:prop><d:getcontentlength>2048</d:getcontentlength>
                  <d:getlastmodified>Wed, 01 May 2024 14:30:00 GMT</d:getlastmodified>
                  <d:getetag>W/&quot;abc&quot;</d:getetag></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat>
                <d:propstat><d:prop><d:getcontentlength>1</d:getcontentlength></d:prop><d:status>HTTP/1.1 404 Not Found</d:status></d:propstat>
              </d:response>
              <D:response xmlns:D="DAV:"><D:href>sub/x.m4a</D:href><D:propstat><D:prop>
                <D:getlastmodified>Wed, 01 May 2024 14:30:00</D:getlastmodified></D:prop></D:propstat></D:response>
              <d:response><d:href>/dav/Rec/Folder</d:href><d:propstat><d:prop><d:resourcetype><d:collection></d:collection></d:resourcetype></d:prop></d:propstat></d:response>
              <d:response><d:href>/dav/Rec/gone.m4a</d:href><d:status>HTTP/1.1 404 Not Found</d:status></d:response>
            </d:multistatus>"""
        // Collections, the commented-out response and the 404 response are skipped. Properties
        // come only from the 200 propstat, and each href becomes a decoded file name. The weak
        // ETag marker and quotes are stripped, and a missing length or a date without a zone gives
        // -1 and 0.
        assertEquals(
            listOf(WebDav.Entry("A & B.m4a", 2048, 1_714_573_800_000, "abc"), WebDav.Entry("x.m4a", -1, 0, null)),
            WebDav.parseMultistatus(xml, "/dav/Rec/"),
        )
    }

    @Test fun textPathsNamesAndAuth() {
        // Named and numeric references decode, while a NUL, a lone surrogate and the HTML-only
        // &nbsp; stay literal.
        assertEquals("<a> & \"b\" 'c' \u00e9 \uD83D\uDE00 &#0; &#xD800; &nbsp;", WebDav.xmlText("&lt;a&gt; &amp; &quot;b&quot; &apos;c&apos; &#233; &#x1F600; &#0; &#xD800; &nbsp;"))
        assertEquals("한 글", WebDav.percentDecode("%ED%95%9C%20%EA%B8%80"))
        // Malformed escapes are kept as plain text.
        assertEquals("100% %zz", WebDav.percentDecode("100% %zz"))
        assertEquals(listOf("Relay", "2024"), WebDav.folderSegments(" /Relay// 2024 /"))
        assertEquals("https://nas/dav", WebDav.trimBase(" https://nas/dav// "))
        // The next copy number after the taken ones is used.
        assertEquals("41 (3).jpg", WebDav.uniqueName("41.jpg", setOf("41.jpg", "41 (2).jpg")))
        // The colon inside the password passes through unchanged; only the first colon separates
        // user from password.
        assertEquals("Basic dTpwOnc=", WebDav.basicAuth("u", "p:w"))
        assertEquals(
            listOf(WebDav.Result.OK, WebDav.Result.AUTH, WebDav.Result.NEED_FOLDER, WebDav.Result.NO_SPACE, WebDav.Result.OTHER),
            listOf(207, 401, 409, 507, 500).map(WebDav::classify),
        )
    }
}
