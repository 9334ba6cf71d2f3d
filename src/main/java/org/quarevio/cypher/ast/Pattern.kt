package org.quarevio.cypher.ast

/**
 * A pattern: a linear path such as `(a)-[r:KNOWS]->(b)`.
 *
 * [nodes].size must be [relationships].size + 1.
 */
data class Pattern(
    val variable: String?,
    val nodes: List<NodePattern>,
    val relationships: List<RelationshipPattern>,
    val shortest: Shortest? = null,
) {
    init {
        // A lone node with no relationships passes; an empty node list throws
        // IllegalArgumentException at construction.
        require(nodes.size == relationships.size + 1) {
            "A path has one node more than it has relationships."
        }
    }

    /** A shortest-path pattern: a single shortest path, or all of them. */
    enum class Shortest { ONE, ALL }
}
