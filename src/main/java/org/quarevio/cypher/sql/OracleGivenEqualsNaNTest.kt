package org.quarevio.cypher.sql

internal object OracleGivenEqualsNaNTest : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = value.isNaN()
}
