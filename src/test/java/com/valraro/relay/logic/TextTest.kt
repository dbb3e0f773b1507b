package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class TextTest {
    private val j = KoreanWordWrap.JOINER

    @Test fun koreanWordsStayTogether() {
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
        assertEquals("中文", LanguageName.of("zh"))
        assertEquals("Español", LanguageName.of("es-MX"))
        assertEquals("", LanguageName.of(""))
    }
}
