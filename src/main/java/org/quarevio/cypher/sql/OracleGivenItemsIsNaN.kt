/*
 * A function object that reports whether a Double is NaN.
 */
package org.quarevio.cypher.sql

internal object OracleGivenItemsIsNaN : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = value.isNaN()
}
