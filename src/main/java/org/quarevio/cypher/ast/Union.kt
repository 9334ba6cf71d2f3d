/*
 * Pairs a list of clauses with an all flag for a union.
 */
package org.quarevio.cypher.ast

data class Union(val all: Boolean, val clauses: List<Clause>)
