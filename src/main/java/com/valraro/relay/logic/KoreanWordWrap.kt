package com.valraro.relay.logic

/**
 * Keeps Korean words and mixed Korean/alphanumeric fragments together across
 * line breaks by inserting Word Joiners, which suppress a break without drawing
 * a separator.
 */
object KoreanWordWrap {

    /** WORD JOINER (U+2060): suppresses a line break between its neighbours. */
    const val JOINER = '\u2060'

    /**
     * Covers Hangul syllables, Jamo, compatibility Jamo and Jamo Extended-A and -B. Only single
     * chars are tested, so nothing outside the BMP matches.
     */
    fun isHangul(c: Char) =
        c in '가'..'힣' || c in 'ᄀ'..'ᇿ' || c in '㄰'..'㆏' || c in 'ꥠ'..'꥿' || c in 'ힰ'..'퟿'

    // Letters and digits that form one token with adjacent Hangul.
    private fun joins(c: Char) = c.isLetterOrDigit()

    // Closing bracket or quote followed by Hangul.
    private fun closes(c: Char) = c in ")]}’”'\"」』》〉）"

    // Hangul followed by an opening bracket or quote.
    private fun opens(c: Char) = c in "([{‘“「『《〈（"

    /** Always true, whatever the SDK level. */
    fun needed(sdkInt: Int): Boolean = true

    /** No-op for strings shorter than two characters or without Hangul. */
    fun keepWords(s: String): String {
        if (s.length < 2) return s
        if (!s.any { isHangul(it) }) return s
        // Sized for roughly one joiner per two characters; the builder still grows if more are
        // needed.
        val out = StringBuilder(s.length + s.length / 2)
        out.append(s[0])
        for (i in 1 until s.length) {
            val prev = s[i - 1]
            val curr = s[i]
            // Join when either side is Hangul, not only when both are,
            // so `영App` stays one unit.
            val joinTokens =
                (isHangul(prev) || isHangul(curr)) && joins(prev) && joins(curr)
            // "값(x)이" gets two joiners: one between 값 and '(', one between ')' and 이.
            if (joinTokens ||
                (closes(prev) && isHangul(curr)) ||
                (isHangul(prev) && opens(curr))
            ) {
                out.append(JOINER)
            }
            // Every input char is kept in order, so stripping U+2060 restores the original string.
            out.append(curr)
        }
        return out.toString()
    }
}
