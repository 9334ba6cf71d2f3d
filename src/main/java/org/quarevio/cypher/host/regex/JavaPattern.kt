package org.quarevio.cypher.host.regex

/**
 * A compiled Java regular expression, as the regex host functions use it.
 */
internal interface JavaPattern {
    /** The groups of the first match in [text], the whole match first, null for a group that took no part; null when nothing matches. */
    fun find(text: String): List<String?>?

    /** How many matches [text] holds, each searched for after the last. */
    fun count(text: String): Int

    /** [text] with every match replaced by [replacement], written as Java's `Matcher.replaceAll` takes it. */
    fun replaceAll(text: String, replacement: String): String
}
