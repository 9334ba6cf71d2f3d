package org.quarevio.cypher.text

/** The few `java.lang` text operations the library relies on, with Java's own behaviour. */
object JavaText {
    /** Appends the code point [codePoint] to [builder], as a surrogate pair past the BMP. */
    fun appendCodePoint(builder: StringBuilder, codePoint: Int): StringBuilder = builder.appendCodePoint(codePoint)

    /** `Integer.parseInt(text, radix)`: throws `NumberFormatException` for what is no integer. */
    fun parseInt(text: String, radix: Int): Int = Integer.parseInt(text, radix)

    /** `String.substring(from, to)`: throws `StringIndexOutOfBoundsException` past the end. */
    fun substring(text: String, from: Int, to: Int): String = text.substring(from, to)

    /** The UTF-8 bytes of [text]. */
    fun utf8(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    /** `Character.isLetterOrDigit(char)`. */
    fun isLetterOrDigit(char: Char): Boolean = Character.isLetterOrDigit(char)
}
