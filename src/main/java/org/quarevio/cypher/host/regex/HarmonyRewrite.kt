package org.quarevio.cypher.host.regex

/**
 * A Java pattern made ready for Kotlin's `Regex`. On the JVM that is Java's own engine, so Java's syntax passes
 * through as it stands, but for the POSIX classes a bracket may hold, as PostgreSQL reads them (the full-text search's
 * `[^[:alnum:]_]`): Java would read `[:alnum:]` as a class of the characters `: a l n u m`, so it is written as the
 * Java property of the same code points, and `[[:alnum:]_]` holds what [org.quarevio.cypher.text.SearchText.isWordChar]
 * says.
 */
internal object HarmonyRewrite {
    /** The POSIX classes a bracket may hold, with the Java properties they are written as. */
    private val POSIX = mapOf("[:alnum:]" to "\\p{javaLetterOrDigit}")

    /**
     * A rewritten pattern: the [text] that `Regex` compiles; whether it holds a [supplementary] code point or a lone
     * surrogate, which makes Java's search step over whole pairs; and the [path], the deepest nesting of its groups.
     */
    class Rewritten(val text: String, val supplementary: Boolean, val path: Int) {
        /** The groups the rewrite added, which results leave out: none, as it adds no group. */
        val hidden: Set<Int> = emptySet()
    }

    /** [java] rewritten for `Regex`. */
    fun rewritten(java: String): Rewritten {
        val text = StringBuilder(java.length)
        var brackets = 0 // brackets open around the scan
        var groups = 0 // groups open around the scan
        var path = 0
        var at = 0
        while (at < java.length) {
            val posix = POSIX.keys.firstOrNull { brackets > 0 && java.startsWith(it, at) }
            val from = at
            when {
                posix != null -> {
                    text.append(POSIX.getValue(posix))
                    at += posix.length
                    continue
                }
                java.startsWith("\\Q", at) -> at = java.indexOf("\\E", at).let { if (it < 0) java.length else it + 2 }
                java[at] == '\\' -> at = minOf(at + 2, java.length)
                java[at] == '[' -> {
                    brackets++
                    at++
                    if (java.startsWith("^", at)) at++
                    if (java.startsWith("]", at)) at++ // a `]` first in a bracket is one of its characters
                }
                brackets > 0 -> if (java[at++] == ']') brackets--
                java[at] == '(' -> { path = maxOf(path, ++groups); at++ }
                java[at] == ')' -> { groups--; at++ }
                else -> at++
            }
            text.append(java, from, at)
        }
        return Rewritten(text.toString(), text.any { it.isSurrogate() }, path)
    }
}
