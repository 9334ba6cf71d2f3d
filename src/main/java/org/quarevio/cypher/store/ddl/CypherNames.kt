package org.quarevio.cypher.store.ddl

import kotlin.text.Regex

import org.quarevio.QuarevioInternalApi

/**
 * Renders identifiers and string literals the way Cypher writes them.
 */
@QuarevioInternalApi
internal object CypherNames {
    /**
     * Render an identifier for Cypher DDL, backtick-quoted only when it is not a plain
     * identifier.
     */
    fun identifier(name: String): String =
        if (PLAIN_IDENTIFIER.matches(name)) name else quoted(name)

    /**
     * Always-quoted spelling; `\u0060` escapes are read as backticks, and backticks are
     * doubled.
     */
    fun quoted(name: String): String = "`${ESCAPED_BACKTICK.replace(name, "`").replace("`", "``")}`"

    /**
     * Render a single-quoted Cypher string literal; `\u0027` escapes are read as quotes before
     * backslashes and quotes are escaped.
     */
    fun string(text: String): String {
        val body = ESCAPED_QUOTE.replace(text, "'")
            .replace("\\", "\\\\")
            .replace("'", "\\'")
        return "'$body'"
    }

    /**
     * A leading digit or any other character forces quoting: `1a` renders as `` `1a` ``.
     */
    private val PLAIN_IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]*")

    private val ESCAPED_BACKTICK = Regex("\\\\u+0060")

    private val ESCAPED_QUOTE = Regex("\\\\u+0027")
}
