/*
 * A function object that answers true for a NaN double.
 */
package org.quarevio.cypher.sql

/** Reference to [Double.isNaN]. */
internal object SqliteNonFiniteWriteIsNaN : (Double) -> Boolean {
    /**
     * Infinities and every finite value give false.
     */
    override fun invoke(value: Double): Boolean = value.isNaN()
}
