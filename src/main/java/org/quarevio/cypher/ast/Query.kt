package org.quarevio.cypher.ast

/** A complete query: a sequence of clauses, possibly combined by UNION. */
data class Query(
    val clauses: List<Clause>,
    val unions: List<Union> = emptyList(),
)
