package org.quarevio.cypher.host.regex

/**
 * Room on the stack for Java's regex engine, which compiles and matches a pattern by recursion, a few frames deeper
 * for each group nested in another. SQLite calls its functions back on whichever thread runs the statement, so a
 * pattern is checked to nest no deeper than [ROOM] levels, which a thread of 256 KiB holds, before it is compiled.
 */
internal object StackRoom {
    /** The most levels a pattern may take. */
    private const val ROOM = 100

    /** The levels a pattern whose groups nest [path] deep takes: one for the pattern, one for each group. */
    fun reserve(path: Int): Int = path + 1

    /**
     * [levels], when the stack has room for them.
     *
     * @throws IllegalArgumentException when they are more than [ROOM].
     */
    fun check(levels: Int): Int {
        require(levels <= ROOM) { "A pattern takes $levels levels of nested groups, more than the $ROOM there is room for." }
        return levels
    }

    /** The text matching reads for [rewritten]'s pattern: on the JVM, [text] itself, so a match's offsets are its own. */
    fun guarded(text: String, rewritten: HarmonyRewrite.Rewritten): CharSequence = text
}
