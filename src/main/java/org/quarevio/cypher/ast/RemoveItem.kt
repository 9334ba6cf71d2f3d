/*
 * Models REMOVE items: one property key, or a list of labels, on a variable.
 */
package org.quarevio.cypher.ast

sealed interface RemoveItem {
    data class Property(val variable: String, val key: String) : RemoveItem
    data class Labels(val variable: String, val labels: List<String>) : RemoveItem
}
