package org.quarevio.cypher.search

/** A table read by name under an alias. */
internal class Table(private val name: String, private val alias: String) : RowSource {
    /**
     * Readers are ignored here, and every column of the table stays readable.
     */
    override fun reading(readers: List<String>) = "$name $alias"
}
