package org.quarevio.cypher.api

/**
 * A relational store that can search.
 */
enum class Store(val id: String) {
    POSTGRES("postgres"),
    ORACLE("oracle"),
    SQLITE("sqlite");

    companion object {
        /**
         * Case-sensitive; null for unknown ids, including graph engine ids like "neo4j".
         */
        public fun of(id: String): Store? = entries.firstOrNull { it.id == id }
    }
}
