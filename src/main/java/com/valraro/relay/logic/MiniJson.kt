/*
 * Turns nested maps and lists into JSON text and reads JSON text back through a single-use cursor.
 * write walks the value recursively with put, sending every string and key through quote. obj
 * builds a Reader, parses one value and skips trailing whitespace; it accepts the result only if
 * the whole text was consumed and the root is an object. Every parse error, including running off
 * the end of the text, surfaces as an exception that obj turns into null.
 */
package com.valraro.relay.logic

/**
 * A tiny JSON reader and writer with no Android or `org.json` dependency, for the sidecar and
 * Drive listing code. Objects read as `Map<String, Any?>`, arrays as `List<Any?>`, whole numbers
 * as `Long` and other numbers as `Double`.
 */
object MiniJson {

    /** The object as JSON text: strings, numbers, booleans, nulls, lists and nested maps. */
    fun write(value: Map<String, Any?>): String = buildString { put(value) }

    /**
     * Unlisted types are written as quoted toString text, and map keys are stringified the same
     * way.
     */
    private fun StringBuilder.put(v: Any?) {
        when (v) {
            null -> append("null")
            is String -> quote(v)
            is Boolean, is Number -> append(v)
            is Map<*, *> -> {
                append('{')
                // Entries are written in the map's own iteration order, so a LinkedHashMap keeps
                // its insertion order in the output.
                v.entries.forEachIndexed { i, (k, x) ->
                    if (i > 0) append(',')
                    quote(k.toString()); append(':'); put(x)
                }
                append('}')
            }
            is Iterable<*> -> {
                append('[')
                v.forEachIndexed { i, x -> if (i > 0) append(','); put(x) }
                append(']')
            }
            else -> quote(v.toString())
        }
    }

    private fun StringBuilder.quote(s: String) {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    /** The object in [text], or null when the text isn't valid JSON or its root isn't an object. */
    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?>? = runCatching {
        val reader = Reader(text)
        val root = reader.value()
        reader.space()
        // Trailing non-space text makes the whole parse fail, so "{}x" gives null rather than an
        // empty map.
        if (reader.at < text.length) null else root as? Map<String, Any?>
    }.getOrNull()

    private class Reader(val s: String) {
        // Cursor into s, shared by every parse method; each method leaves it just past what it
        // consumed.
        var at = 0

        fun space() {
            while (at < s.length && s[at] in " \t\r\n") at++
        }

        fun value(): Any? {
            space()
            // Indexing past the end throws, which is how empty or truncated input fails. Any
            // unmatched first character falls to number, which rejects it.
            return when (s[at]) {
                '{' -> obj()
                '[' -> list()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun obj(): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            at++
            space()
            // The empty object is handled before the loop, because the loop requires a key first.
            if (s[at] == '}') return out.also { at++ }
            while (true) {
                space()
                require(s[at] == '"')
                val key = string()
                space()
                require(s[at++] == ':')
                // A repeated key overwrites the earlier value but keeps its first position in the
                // LinkedHashMap.
                out[key] = value()
                space()
                // The post-increment consumes the separator, so after a comma the loop starts at
                // the next key.
                when (s[at++]) {
                    ',' -> continue
                    '}' -> return out
                    else -> throw IllegalArgumentException("at $at")
                }
            }
        }

        private fun list(): List<Any?> {
            val out = ArrayList<Any?>()
            at++
            space()
            if (s[at] == ']') return out.also { at++ }
            while (true) {
                out += value()
                space()
                when (s[at++]) {
                    ',' -> continue
                    ']' -> return out
                    else -> throw IllegalArgumentException("at $at")
                }
            }
        }

        private fun string(): String = buildString {
            at++
            while (true) {
                val c = s[at++]
                when {
                    c == '"' -> return@buildString
                    // Raw control characters inside a string are rejected; they must arrive
                    // escaped.
                    c < ' ' -> throw IllegalArgumentException("at $at")
                    c != '\\' -> append(c)
                    else -> when (val e = s[at++]) {
                        'u' -> { append(s.substring(at, at + 4).toInt(16).toChar()); at += 4 }
                        'n' -> append('\n')
                        't' -> append('\t')
                        'r' -> append('\r')
                        'b' -> append('\b')
                        'f' -> append('\u000C')
                        '"', '\\', '/' -> append(e)
                        else -> throw IllegalArgumentException("at $at")
                    }
                }
            }
        }

        private fun word(w: String, v: Any?): Any? {
            // Only the first letter picked this branch, so the whole word is checked here; "tru"
            // or "nul" fails.
            require(s.startsWith(w, at))
            at += w.length
            return v
        }

        private fun number(): Any {
            // find scans forward, so takeIf insists the match starts at the cursor; otherwise
            // "-x1" would match the later 1.
            val m = NUMBER.find(s, at)?.takeIf { it.range.first == at } ?: throw IllegalArgumentException("at $at")
            at = m.range.last + 1
            // Whole numbers become Long and everything else Double: "12" gives 12L, "1.5" gives
            // 1.5, and "1e3" or an integer too large for Long gives a Double.
            return m.value.toLongOrNull() ?: m.value.toDouble()
        }
    }

    /**
     * Follows JSON's number grammar: no leading zeros, no leading plus, and digits required after
     * a point.
     */
    private val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
}
