package org.quarevio.cypher.search

/**
 * A relation a query reads from. [reading] is handed the query's other clauses, so a source can leave
 * out what none of them reference.
 */
internal interface RowSource {
    /**
     * Readers are raw clause texts, so any pruning has to match references textually.
     */
    fun reading(readers: List<String>): String
}
