package com.valraro.relay.logic

/**
 * Pure helpers for mixing LTR runs (names, paths, labels) with RTL UI text, or
 * the other way round. Without isolation, surrounding punctuation and digits
 * reorder around the inserted run. A BiDi embedding is added only where the
 * text's direction differs from the context, and a mark is added at an edge
 * where the text's edge direction would otherwise leak into the surroundings.
 * [ltr] wraps a value known to be LTR; [auto] derives the direction from the
 * text's first strong character.
 */
object BidiText {

    // Edge directions returned by [entryDir] and [exitDir].
    private const val UNKNOWN = 0
    private const val LTR = 1
    private const val RTL = 2

    // The mark needed at one edge of the wrapped text, or null if none is.
    private fun mark(rtlContext: Boolean, rtl: Boolean, edge: Int): Char? = when {
        // In an LTR context an LRM goes at an edge when the content is RTL or that edge is RTL.
        // For example, auto on Hebrew text in an LTR context yields LRM, RLE, text, PDF, LRM.
        !rtlContext && (rtl || edge == RTL) -> '\u200E' // LRM in an LTR paragraph
        rtlContext && (!rtl || edge == LTR) -> '\u200F' // RLM in an RTL paragraph
        else -> null
    }

    /** Wrap a value whose content is LTR. */
    fun ltr(text: String, rtlContext: Boolean): String {
        return wrap(text, rtlContext, contentRtl = false)
    }

    /** Wrap a value whose script can vary, deriving its direction from the text. */
    fun auto(text: String, rtlContext: Boolean): String {
        return wrap(text, rtlContext, contentRtl = firstStrongRtl(text))
    }

    private fun wrap(text: String, rtlContext: Boolean, contentRtl: Boolean): String {
        // Empty text gets neither marks nor an embedding.
        if (text.isEmpty()) return text
        // Room for at most two marks and the two embedding codes.
        val sb = StringBuilder(text.length + 4)
        // Edge directions come from the text as given, before any embedding is added.
        mark(rtlContext, contentRtl, entryDir(text))?.let(sb::append)
        // Content running against the context direction is embedded (RLE/LRE ... PDF).
        if (contentRtl != rtlContext) {
            sb.append(if (contentRtl) '\u202B' else '\u202A').append(text).append('\u202C')
        } else {
            sb.append(text)
        }
        mark(rtlContext, contentRtl, exitDir(text))?.let(sb::append)
        return sb.toString()
    }

    /** Whether the first strong directionality in the string (embedding and
     *  override codes included) is RTL. */
    private fun firstStrongRtl(text: String): Boolean {
        // A text with no strong character, such as digits only, counts as LTR.
        var i = 0
        while (i < text.length) {
            when (Character.getDirectionality(text[i])) {
                Character.DIRECTIONALITY_LEFT_TO_RIGHT,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> return false
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> return true
            }
            i++
        }
        return false
    }

    /** Direction of the text's leading edge: the first strong character at
     *  embedding level zero, or, if the first non-empty content sits inside
     *  embeddings, the direction of the embedding that encloses it. */
    private fun entryDir(text: String): Int {
        var i = 0
        var depth = 0
        var lastIso = UNKNOWN
        // Embedding level of the first character that is neither a formatting
        // code nor a boundary neutral, once that level is not zero.
        var firstLevel = 0
        // The scan stops at the first content inside an embedding. Neutrals at level zero are
        // skipped, but inside an embedding they count as content.
        while (i < text.length && firstLevel == 0) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            when (Character.getDirectionality(cp)) {
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> { depth++; lastIso = LTR }
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> { depth++; lastIso = RTL }
                Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT -> { depth--; lastIso = UNKNOWN }
                Character.DIRECTIONALITY_BOUNDARY_NEUTRAL -> {}
                Character.DIRECTIONALITY_LEFT_TO_RIGHT -> {
                    if (depth == 0) return LTR
                    firstLevel = depth
                }
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> {
                    if (depth == 0) return RTL
                    firstLevel = depth
                }
                else -> firstLevel = depth
            }
        }
        // There is no strong character at level zero and no content inside an embedding, for
        // example text of only spaces and digits.
        if (firstLevel == 0) return UNKNOWN
        // If the last formatting code before that content opened an embedding, that embedding
        // encloses it.
        if (lastIso != UNKNOWN) return lastIso
        // Walk back to the embedding that opened the level of the first content.
        while (i > 0) {
            val cp = text.codePointBefore(i)
            i -= Character.charCount(cp)
            when (Character.getDirectionality(cp)) {
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> {
                    if (firstLevel == depth) return LTR
                    depth--
                }
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> {
                    if (firstLevel == depth) return RTL
                    depth--
                }
                Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT -> depth++
            }
        }
        return UNKNOWN
    }

    /** Mirror of [entryDir] for the trailing edge: the last strong character at
     *  embedding level zero, or the direction of the embedding enclosing the
     *  last non-empty content. */
    private fun exitDir(text: String): Int {
        // Walking backward, depth counts the PDFs not yet matched by their opener.
        var i = text.length
        var depth = 0
        // Embedding level of the last non-empty content seen so far.
        var lastLevel = 0
        while (i > 0) {
            val cp = text.codePointBefore(i)
            i -= Character.charCount(cp)
            when (Character.getDirectionality(cp)) {
                Character.DIRECTIONALITY_LEFT_TO_RIGHT -> {
                    if (depth == 0) return LTR
                    // Only the first content met from the end sets the level, so that content
                    // decides the edge.
                    if (lastLevel == 0) lastLevel = depth
                }
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> {
                    // An opener at the level of the last content encloses it. For example, a, RLE,
                    // b, PDF with Latin letters gives RTL even though b is LTR.
                    if (lastLevel == depth) return LTR
                    depth--
                }
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> {
                    if (depth == 0) return RTL
                    if (lastLevel == 0) lastLevel = depth
                }
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> {
                    if (lastLevel == depth) return RTL
                    depth--
                }
                Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT -> depth++
                Character.DIRECTIONALITY_BOUNDARY_NEUTRAL -> {}
                else -> {
                    if (lastLevel == 0) lastLevel = depth
                }
            }
        }
        return UNKNOWN
    }
}
