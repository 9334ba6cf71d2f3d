package org.quarevio.cypher.api

/**
 * The native search functions an engine ships.
 */
data class StoredFunctions(
    val nullsEqual: Boolean,
    val era: Boolean,
)
