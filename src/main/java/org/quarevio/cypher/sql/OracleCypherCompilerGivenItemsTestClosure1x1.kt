package org.quarevio.cypher.sql

internal object OracleCypherCompilerGivenItemsTestClosure1x1 : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = value.isNaN()
}
