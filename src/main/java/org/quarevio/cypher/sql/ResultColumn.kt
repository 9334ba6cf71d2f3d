package org.quarevio.cypher.sql

/**
 * One column of a query result.
 */
data class ResultColumn(
    val name: String,
    val kind: ColumnKind,
)
