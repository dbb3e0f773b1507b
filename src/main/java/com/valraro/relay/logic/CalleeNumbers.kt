package com.valraro.relay.logic

/**
 * Matching rule for the include/exclude lists. Two forms of the same line (+82-10…,
 * 010…, with separators or without) are treated the same by comparing the ending digits.
 */
object CalleeNumbers {

    /** Minimum overlapping ending digit count. */
    const val MIN_MATCH = 7
    private const val MIN_DIGITS = 3
    private const val MAX_CHARS = 40

    /** Upper bound on the number of stored chips. */
    const val MAX_CHIPS = 100

    /** Whether the text is a number — digits plus separators, with at least [MIN_DIGITS] digits. */
    fun isNumber(s: String?): Boolean {
        // A null or blank input becomes empty and is rejected. The 40-char limit is checked after
        // trimming.
        val t = s?.trim().orEmpty()
        if (t.isEmpty() || t.length > MAX_CHARS) return false
        var digits = 0
        var started = false
        for (i in t.indices) {
            val c = t[i]
            when {
                c.isDigit() -> { digits++; started = true }
                // '+' or the full-width '＋' only before any digit or separator.
                c == '+' || c == '＋' -> { if (started) return false }
                // Dashes, brackets, dots, slashes and spaces.
                c in SEPARATORS || c.isWhitespace() || Character.isSpaceChar(c) -> { started = true }
                // Invisible format characters (Cf) such as LRM/RLM are skipped.
                Character.getType(c) == Character.FORMAT.toInt() -> {}
                else -> return false
            }
        }
        return digits >= MIN_DIGITS
    }

    /** Only the digits. +82-10-1234-5678 and 01012345678 become the same string. */
    fun digits(s: String): String = buildString {
        for (c in s) {
            val d = Character.digit(c, 10)
            // Character.digit also reads non-ASCII decimal digits, so a full-width '３' is written
            // as '3' and compares equal to the ASCII form.
            if (d >= 0) append(('0' + d))
        }
    }

    /**
     * Same line — digit strings are identical, or they coincide in the last MIN_MATCH
     * digits or more and what is left in front is empty on one side and at most 4 digits
     * on the other, or a single "0" on one side and 1 to 3 digits on the other.
     * Mutual containment ("0501234567" ⊃ "01234567") is therefore the same.
     */
    fun same(a: String?, b: String?): Boolean {
        // Null, blank and non-number text is never the same line. Past this check both arguments
        // are non-null.
        if (!isNumber(a) || !isNumber(b)) return false
        val da = digits(a!!)
        val db = digits(b!!)
        // Identical digits match at any length, even below MIN_MATCH. Otherwise two short numbers
        // never match.
        if (da == db) return true
        var i = da.length - 1; var j = db.length - 1
        var match = 0
        // Scans from the right. It stops with i and j on the last unmatched index, so substring(0,
        // i + 1) is the unmatched front.
        while (i >= 0 && j >= 0 && da[i] == db[j]) { match++; i--; j-- }
        if (match < MIN_MATCH) return false
        // Example: "+82-10-1234-5678" gives 821012345678 and "010-1234-5678" gives 01012345678.
        // Ten ending digits match, leaving ra "82" and rb "0", which the trunk-prefix rule
        // accepts.
        val ra = da.substring(0, i + 1)
        val rb = db.substring(0, j + 1)
        // One digit string ends the other. Example: "01234567" against "0501234567" leaves "05",
        // which is within 4 digits, so they are the same line.
        if (ra.isEmpty()) return rb.length <= 4
        if (rb.isEmpty()) return ra.length <= 4
        // A trunk prefix "0" on one side against a short country code on the other.
        fun callPrefix(a: String, b: String) = a == "0" && b.length in 1..3
        return callPrefix(ra, rb) || callPrefix(rb, ra)
    }

    /** Returns the first chip, in sorted order, that is the same line as [text], or null. */
    fun match(text: String?, chips: Collection<String>): String? =
        if (!isNumber(text)) null
        else chips.asSequence().filter(::isNumber).sorted().firstOrNull { same(it, text) }

    /** Cleans the storage list — trimmed numbers only, duplicates removed, sorted, and
     *  limited to MAX_CHIPS. Entries beyond that are dropped. */
    fun sanitize(raw: Collection<String>?): List<String> =
        (raw ?: emptyList())
            .asSequence().map { it.trim() }.distinct()
            .filter(::isNumber).sorted().take(MAX_CHIPS).toList()

    // Dash, bracket, dot and slash separators, including Unicode and full-width forms.
    private const val SEPARATORS =
        "-().\\/\u2010\u2011\u2012\u2013\u2212" +
        "\uff0d\uff08\uff09"
}
