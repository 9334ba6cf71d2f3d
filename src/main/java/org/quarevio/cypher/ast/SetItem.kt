package org.quarevio.cypher.ast

/**
 * Sealed, so a `when` expression over SetItem must handle all four forms; adding one breaks those.
 */
sealed interface SetItem {
    /** n.key = value */
    data class Property(val variable: String, val key: String, val value: Expression) : SetItem

    /** n = {map} (replace all properties) */
    data class Replace(val variable: String, val value: Expression) : SetItem

    /** n += {map} (merge properties) */
    data class Add(val variable: String, val value: Expression) : SetItem

    /** n:Label1:Label2 */
    data class Labels(val variable: String, val labels: List<String>) : SetItem
}
