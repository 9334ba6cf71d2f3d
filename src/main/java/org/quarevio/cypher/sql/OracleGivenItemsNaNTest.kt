package org.quarevio.cypher.sql

internal object OracleGivenItemsNaNTest : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = value.isNaN()
}
