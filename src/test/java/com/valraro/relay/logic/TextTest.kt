/*
 * Tests for the text helpers: joining Korean words so they wrap as a unit, native language names,
 * the choice of text scale and line count, and code-point-safe truncation.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class TextTest {
    private val j = KoreanWordWrap.JOINER

    @Test fun koreanWordsStayTogether() {
        // JOINER goes between every pair of characters in a word that holds Hangul, including
        // attached Latin text and parentheses. A word without Hangul, or a single character, is
        // left unchanged.
        assertEquals("통${j}화 녹${j}음", KoreanWordWrap.keepWords("통화 녹음"))
        assertEquals("영${j}App", KoreanWordWrap.keepWords("영App"))
        assertEquals("값${j}(x)${j}이", KoreanWordWrap.keepWords("값(x)이"))
        assertEquals("App (x)", KoreanWordWrap.keepWords("App (x)"))
        assertEquals("가", KoreanWordWrap.keepWords("가"))
    }

    @Test fun languageNames() {
        assertEquals("Deutsch", LanguageName.of("de"))
        assertEquals("한국어", LanguageName.of("ko-KR"))
        assertEquals("中文 (中国)", LanguageName.of(Locale.forLanguageTag("zh-CN")))
        // Tag strings yield the bare language name, while the zh-CN Locale keeps its region.
        assertEquals("中文", LanguageName.of("zh"))
        assertEquals("Español", LanguageName.of("es-MX"))
        assertEquals("", LanguageName.of(""))
    }

    @Test fun fitsLinesBeforeScale() {
        // One line at 0.85 scale beats two lines at full size. When nothing fits, the result is
        // one line at 0.85 with an ellipsis.
        assertEquals(TextFitPolicy.Fit(0.85f, 1), TextFitPolicy.pick(3) { s, lines -> lines == 1 && s <= 0.85f || lines == 2 })
        assertEquals(TextFitPolicy.Fit(1f, 2), TextFitPolicy.pick(3) { _, lines -> lines >= 2 })
        assertEquals(TextFitPolicy.Fit(0.85f, 1, ellipsis = true), TextFitPolicy.pick(0) { _, _ -> false })
        // shared takes the smallest scale, the most lines and any ellipsis across all the fits.
        assertEquals(TextFitPolicy.Fit(0.9f, 2, ellipsis = true), TextFitPolicy.shared(TextFitPolicy.Fit(0.95f, 1, true), listOf(TextFitPolicy.Fit(1f, 2), TextFitPolicy.Fit(0.9f, 1))))
        assertEquals(listOf(true, true, false, false), listOf(" 분", "円", "min", "").map(TextFitPolicy::tightUnit))
        assertEquals(listOf(true, true, true, false), listOf(
            TextFitPolicy.actionBelow(2.6f, 2f, 2), TextFitPolicy.actionBelow(2.5f, 0.9f, 3),
            TextFitPolicy.actionBelow(2f, 1f, 2, keepOneLine = true), TextFitPolicy.actionBelow(2f, 1f, 2)))
        assertTrue(TextFitPolicy.valueBelow(31, 100))
        assertFalse(TextFitPolicy.valueBelow(30, 0))
    }

    @Test fun unicodeBoundaries() {
        // take counts code points, so a surrogate pair stays whole. A lone surrogate counts as one
        // and is kept, and a negative count fails.
        assertEquals("a\uD83D\uDE00", UnicodeText.take("a\uD83D\uDE00b", 2))
        assertEquals("a\uD83Db", UnicodeText.take("a\uD83Db", 3))
        assertEquals("", UnicodeText.take("abc", 0))
        assertTrue(runCatching { UnicodeText.take("a", -1) }.isFailure)
        UnicodeText.requireValid("a\uD83D\uDE00")
        for (bad in listOf("a\uD83D", "\uDE00a", "\uD83Db")) assertTrue(runCatching { UnicodeText.requireValid(bad) }.isFailure)
    }
}
