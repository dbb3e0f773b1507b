/*
 * Checks BidiText. ltr and auto wrap a run in a left-to-right or right-to-left embedding, fenced
 * by marks of the surrounding direction, when the run's direction differs from the context. auto
 * takes the run's direction from the text itself.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Test

class BidiTextTest {
    private val lrm = "\u200E"
    private val rlm = "\u200F"

    @Test fun isolatesRunsAgainstTheContext() {
        assertEquals("abc", BidiText.ltr("abc", rtlContext = false))
        assertEquals("$rlm\u202Aabc\u202C$rlm", BidiText.ltr("abc", rtlContext = true))
        assertEquals("$lrm\u202Bשלום\u202C$lrm", BidiText.auto("שלום", rtlContext = false))
        assertEquals("שלום", BidiText.auto("שלום", rtlContext = true))
        // Digits count as left-to-right, so in a right-to-left context they are wrapped like Latin
        // letters.
        assertEquals("$rlm\u202A123\u202C$rlm", BidiText.auto("123", rtlContext = true))
        assertEquals("", BidiText.auto("", rtlContext = true))
        // Mixed text that ends right-to-left in a left-to-right context gets only a trailing mark.
        assertEquals("abc שלום$lrm", BidiText.auto("abc שלום", rtlContext = false))
        // Edges inside embeddings take the embedding's direction.
        assertEquals("a\u202Bb\u202C$lrm", BidiText.ltr("a\u202Bb\u202C", rtlContext = false))
        assertEquals("$lrm\u202Bb\u202C x", BidiText.ltr("\u202Bb\u202C x", rtlContext = false))
        assertEquals("\u202B\u202Ab\u202C\u202C", BidiText.ltr("\u202B\u202Ab\u202C\u202C", rtlContext = false))
        assertEquals("$lrm\u202B\u202A\u202Cb\u202C$lrm", BidiText.ltr("\u202B\u202A\u202Cb\u202C", rtlContext = false))
    }
}
