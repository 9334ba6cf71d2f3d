/*
 * Plain data only; skip and limit stay as unevaluated expressions, and nothing here checks star
 * against items.
 */
package org.quarevio.cypher.ast

/** The body of a `WITH` or `RETURN`. */
data class Projection(
    val distinct: Boolean,
    val star: Boolean,
    val items: List<Item>,
    val orderBy: List<SortItem>,
    val skip: Expression?,
    val limit: Expression?,
) {
    /**
     * Pairs an expression with the name it is projected under.
     */
    data class Item(val expression: Expression, val name: String)
    /**
     * A false descending flag means ascending order.
     */
    data class SortItem(val expression: Expression, val descending: Boolean)
}
