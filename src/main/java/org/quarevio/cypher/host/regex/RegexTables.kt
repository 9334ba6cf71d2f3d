package org.quarevio.cypher.host.regex

/**
 * The tables the regex code reads.
 */
internal object RegexTables {
    /**
     * Java's case mapping: `codepoint:uppercase:lowercase` in hex for every code point that has an uppercase or a
     * lowercase other than itself, separated by spaces; read from [Character] at first use.
     */
    val CASE_MAP: String by lazy {
        (0..Character.MAX_CODE_POINT)
            .filter { Character.toUpperCase(it) != it || Character.toLowerCase(it) != it }
            .joinToString(" ") { cp ->
                listOf(cp, Character.toUpperCase(cp), Character.toLowerCase(cp)).joinToString(":") { it.toString(16) }
            }
    }
}
