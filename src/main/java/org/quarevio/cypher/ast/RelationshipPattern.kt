package org.quarevio.cypher.ast

/** A relationship: `-[r:TYPE|OTHER*1..3 {p: 1}]->` or `<-[...]-` or `-[...]-`. */
data class RelationshipPattern(
    val variable: String?,
    val types: List<String>,
    val direction: Direction,
    /** Variable-length range: `*min..max`. Null for a single-hop relationship. */
    val range: Range?,
    val properties: Expression?,
    /** When set, the pattern is a quantified path group `( ... ){min,max}`. */
    val group: Group? = null,
) {
    /** Traversal direction. */
    enum class Direction { OUTGOING, INCOMING, EITHER }

    /** `*min..max`; either bound may be null (open-ended). */
    data class Range(val min: Int?, val max: Int?)

    /** A quantified path group: its sub-pattern and optional `WHERE`. */
    data class Group(val pattern: Pattern, val where: Expression?)
}
