package org.quarevio.cypher.sql

internal object OracleCypherCompilerGivenItemEqualsClosure1x1 : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = value.isNaN()
}
