package org.quarevio.cypher.sql

/** Reference to [Double.isNaN]. */
internal object SqliteCypherCompilerRefuseNonFiniteWriteClosure1x1 : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = value.isNaN()
}
