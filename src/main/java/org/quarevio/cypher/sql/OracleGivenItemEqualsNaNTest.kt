package org.quarevio.cypher.sql

internal object OracleGivenItemEqualsNaNTest : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = value.isNaN()
}
