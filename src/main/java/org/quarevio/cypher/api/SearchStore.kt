package org.quarevio.cypher.api

import org.quarevio.QuarevioInternalApi

/**
 * An engine that has its own text-search surface, either a relational store
 * or a graph engine.
 */
@QuarevioInternalApi
enum class SearchStore(val id: String) {
    POSTGRES("postgres"),
    ORACLE("oracle"),
    SQLITE("sqlite"),
    NEO4J("neo4j"),
    MEMGRAPH("memgraph"),
    FALKORDB("falkordb");

    /**
     * True only for the three graph engines; the remaining entries are relational stores.
     */
    val graphEngine: Boolean get() = this == NEO4J || this == MEMGRAPH || this == FALKORDB

    companion object {
        /**
         * Exact, case-sensitive id match; unknown ids return null.
         */
        public fun of(id: String): SearchStore? = entries.firstOrNull { it.id == id }
    }
}
