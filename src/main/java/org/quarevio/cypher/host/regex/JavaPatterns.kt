package org.quarevio.cypher.host.regex

/**
 * Where the regex host functions get their patterns.
 */
internal object JavaPatterns {
    /** [pattern], in Java's syntax, compiled as the project's own [HarmonyPattern]. */
    fun of(pattern: String): JavaPattern = HarmonyPattern(pattern)

    /**
     * An SQL replacement, where `\N` is group N, written as Java takes it: `\N` becomes `$N`, a `$` is escaped, and
     * any other escaped character stays escaped.
     */
    fun javaReplacement(sqlReplacement: String): String = buildString {
        var at = 0
        while (at < sqlReplacement.length) {
            val c = sqlReplacement[at++]
            when {
                c == '$' -> append("\\$")
                c != '\\' || at == sqlReplacement.length -> append(c)
                else -> sqlReplacement[at++].let { if (it in '0'..'9') append('$').append(it) else append(c).append(it) }
            }
        }
    }
}
