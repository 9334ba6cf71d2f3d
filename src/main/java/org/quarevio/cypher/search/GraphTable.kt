package org.quarevio.cypher.search

import org.quarevio.cypher.text.JavaText

/**
 * A GRAPH_TABLE as a row source. Only the columns the readers reference are listed, or the first one
 * when none are.
 */
internal class GraphTable(
    private val graph: String,
    private val pattern: String,
    private val columns: List<String>,
    private val alias: String,
) : RowSource {

    override fun reading(readers: List<String>): String {
        // When no reader names a column, the first is kept so COLUMNS is not left empty, unless
        // columns itself is empty.
        val read = columns.filter { column -> readers.any { it.reads(column) } }.ifEmpty { columns.take(1) }
        return "GRAPH_TABLE ($graph\n    MATCH $pattern\n    COLUMNS (${read.joinToString(", ") { "$alias.$it" }})) $alias"
    }

    /**
     * Whether the text names this column, and not a longer one that merely begins the same way: the
     * neighbouring characters must not continue a name.
     */
    private fun String.reads(column: String): Boolean {
        val reference = "$alias.$column"
        // Every occurrence is tried, since an earlier one may be part of a longer name. In "a.idx,
        // a.id", "a.id" matches only at the second.
        var at = indexOf(reference)
        while (at >= 0) {
            val before = getOrNull(at - 1)
            val after = getOrNull(at + reference.length)
            if ((before == null || !before.continuesName()) && (after == null || !after.continuesName())) return true
            at = indexOf(reference, at + 1)
        }
        return false
    }

    /**
     * '$' and '#' count as name characters, so "a.id#2" does not read "a.id".
     */
    private fun Char.continuesName() = JavaText.isLetterOrDigit(this) || this == '_' || this == '$' || this == '#'
}
