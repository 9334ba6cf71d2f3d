package org.quarevio.cypher.search

/** A single SELECT: its column list, the source it reads from and the conditions ANDed in its WHERE. */
internal class Query(
    private val select: String,
    private val from: RowSource,
    private val where: List<String> = emptyList(),
) {
    fun text(): String = buildString {
        append("SELECT ").append(select)
        // The readers are the select list and each condition, so a source can keep just the
        // columns these texts reference.
        append("\nFROM ").append(from.reading(listOf(select) + where))
        // WHERE is left out entirely when there are no conditions.
        if (where.isNotEmpty()) append("\nWHERE ").append(where.joinToString("\n  AND "))
    }

    /** The query parenthesised and indented, to be used inside another. */
    fun nested() = "(\n    ${text().under()})"
}
