package org.quarevio.cypher.search

/** A piece as a row source, for a larger piece to read from. */
internal class Derived(private val query: String, private val alias: String) : RowSource {
    /**
     * The readers are ignored because the inner query already fixes its own column list.
     */
    override fun reading(readers: List<String>) = "(\n    ${query.under()}\n) $alias"
}
