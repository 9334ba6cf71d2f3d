package org.quarevio.cypher.sql

internal object OracleCypherCompilerGivenEqualsClosure : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = value.isNaN()
}
