package org.quarevio.cypher.store.schema

import org.quarevio.cypher.json.ArrayNode
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.json.TextNode

/**
 * Text helpers for reading SQL as Postgres prints it: where a parenthesised span ends,
 * and what a quoted string literal holds.
 */
internal object SqlText {
    /** A single-quoted literal as a regex group — a doubled quote taken as an escaped one. */
    const val LITERAL = "((?:[^']|'')*)"

    /** [text] with enclosing parens dropped whenever they wrap the entire span. */
    fun unwrapped(text: String): String {
        var t = text.trim()
        // Unwrapping stops when the leading paren closes before the end, so "(a) + (b)" is kept
        // whole. An unclosed paren gives null and also stops it.
        while (t.startsWith("(")) {
            val close = closing(t, 0)
            if (close != t.length - 1) break
            t = t.substring(1, t.length - 1).trim()
        }
        return t
    }

    /** Index of the paren closing the one at [open], quotes opaque; null if unclosed. */
    fun closing(text: String, open: Int): Int? {
        var depth = 0
        var i = open
        while (i < text.length) {
            // Quoted spans are skipped whole, so parens inside them are not counted. An
            // unterminated quote makes the result null.
            when (text[i]) {
                '\'', '"' -> i = endOfQuote(text, i, text[i]) ?: return null
                '(' -> depth++
                ')' -> if (--depth == 0) return i
            }
            i++
        }
        return null
    }

    /** Top-level comma-separated entries of [text], parens and quotes opaque, trimmed. */
    fun split(text: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var start = 0
        var i = 0
        while (i < text.length) {
            // An unterminated quote ends the scan, so the rest of the text becomes one entry.
            when (text[i]) {
                '\'', '"' -> i = endOfQuote(text, i, text[i]) ?: text.length
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) {
                    parts.add(text.substring(start, i))
                    start = i + 1
                }
            }
            i++
        }
        // The last entry is always added, so empty text gives one empty entry and "a," gives "a"
        // and "".
        parts.add(text.substring(start))
        return parts.map { it.trim() }
    }

    private fun endOfQuote(text: String, at: Int, quote: Char): Int? {
        var i = at + 1
        while (i < text.length) {
            if (text[i] == quote) {
                // A doubled quote is an escaped quote inside the literal, so both characters are
                // skipped.
                if (i + 1 < text.length && text[i + 1] == quote) { i += 2; continue }
                return i
            }
            i++
        }
        return null
    }

    /** A captured literal body with doubled quotes collapsed. */
    fun unquoted(body: String) = body.replace("''", "'")

    /** The string a JSON-encoded scalar decodes to, or null if it is not one. */
    fun jsonString(json: String): String? =
        runCatching { (CypherJson.readTree(json) as? TextNode)?.value }.getOrNull()

    /** The single label of a JSON labels array, or null if it holds no single string. */
    fun jsonLabel(json: String): String? =
        runCatching {
            ((CypherJson.readTree(json) as? ArrayNode)?.singleOrNull() as? TextNode)?.value
        }.getOrNull()
}
