package org.quarevio.cypher.text

/**
 * The characters the full-text search reads as words, as the stores' `[[:alnum:]_]` reads them,
 * and its lowercasing, as the stores' `lower()` does it: one code point at a time.
 */
object SearchText {
    /** Whether [codePoint] is a letter, a digit or `_`: a character of a word. */
    fun isWordChar(codePoint: Int): Boolean = Character.isLetterOrDigit(codePoint) || codePoint == '_'.code

    /** Whether [codePoint] is an ASCII letter or digit, the alphanumerics Oracle Text indexes as they are. */
    fun isOracleAlnum(codePoint: Int): Boolean =
        codePoint in '0'.code..'9'.code || codePoint in 'a'.code..'z'.code || codePoint in 'A'.code..'Z'.code

    /** The code points of [text]. */
    fun codePoints(text: String): IntArray = CommonUnicode.codePoints(text)

    /** [text] with each code point lowercased on its own, without the special cases of a locale. */
    fun lowercase(text: String): String = buildString(text.length) {
        for (codePoint in codePoints(text)) appendCodePoint(Character.toLowerCase(codePoint))
    }
}
