/*
 * Holds the compiled SQL text with its named parameters, a nonFinite flag and result columns.
 */
package org.quarevio.cypher.sql

data class CompiledCypher(
    val sql: String,
    val parameters: Map<String, Any?>,
    val nonFinite: Boolean = false,
    val columns: List<ResultColumn> = emptyList(),
)
