/*
 * Tests for finding documents announced in chat text, keying them, building notice lines and ids,
 * and choosing which notices to cancel.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UnsavedDocsTest {
    @Test fun findsAnnouncedDocsAndTheirNotices() {
        // Only a.pdf and b.xlsx survive; the repeat of a.pdf and the other two names are dropped.
        assertEquals(listOf("a.pdf", "b.xlsx"), UnsavedDocs.announced("파일: a.pdf 파일: b.xlsx\n[File] a.pdf\n[파일] (1).pdf\n파일: note.txt"))
        assertEquals(listOf("Report.pdf"), UnsavedDocs.announced("Kim: Report.pdf"))
        // The key is lowercased, with the copy suffix and the punctuation removed.
        assertEquals("reportv1.pdf", UnsavedDocs.docKey("Report_v1 (2).PDF"))
        val a = UnsavedDocs.item("k1", "a.pdf", "카카오톡", "Family (3)", "2026-03-05 10:00", "Mom")!!
        val b = UnsavedDocs.item("k2", "b.pdf", "", "", "")!!
        assertNull(UnsavedDocs.item(" ", "a.pdf", null, null, null))
        assertEquals("a.pdf · 카카오톡 Family (3) · Mom 보냄 (03/05)", UnsavedDocs.line(a))
        // Only notice ids without a matching item are cancelled.
        assertEquals(setOf(UnsavedDocs.notifyId("gone")), UnsavedDocs.toCancel(setOf(UnsavedDocs.notifyId("k1"), UnsavedDocs.notifyId("gone")), listOf(a, b)))
        assertEquals(0x5D0C, UnsavedDocs.notifyId("k1") ushr 16)
        assertTrue(UnsavedDocs.matches("Family (3)", "family\u00A0 (12)"))
        assertEquals("com.kakao.talk", UnsavedDocs.packageOf(" 카카오톡 "))
        assertEquals("아직 저장하지 않은 서류가 2건 있습니다", UnsavedDocs.summary(listOf(a, b)))
    }
}
