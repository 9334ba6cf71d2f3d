package org.quarevio.cypher.sql

/** Reference to [Double.isNaN]. */
internal object SqliteNonFiniteWriteNaNTest : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = value.isNaN()
}
