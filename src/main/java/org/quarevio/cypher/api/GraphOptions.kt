package org.quarevio.cypher.api

/**
 * What a host tells the service about a graph: its name, how it stores nulls and
 * eras, its indexed properties, and its Oracle storage choices.
 */
data class GraphOptions(
    /** The graph's name. */
    val name: String,

    /** Whether the graph stores nulls as equal. */
    val nullsEqualStored: Boolean = true,

    /** Whether the graph stores its era. */
    val eraStored: Boolean = true,

    /** The graph's indexed (jsonKey, leafType) pairs. */
    val indexedProperties: Set<Pair<String, String>> = emptySet(),

    /** Oracle only: whether this graph's rows are kept as text. */
    val oracleRowsAsText: Boolean = false,

    /** Oracle only: whether this graph re-encodes its JSON values. */
    val oracleReencodeJson: Boolean = false,

    /** Oracle only: whether this graph's SQL reads its values as text. */
    val oracleReadsAsText: Boolean = false,
)
