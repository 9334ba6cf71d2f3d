/*
 * Wraps one long as an integral JSON number node, giving it back exactly as long, BigInteger and
 * decimal text.
 */
package org.quarevio.cypher.json

import com.ionspin.kotlin.bignum.integer.BigInteger

/** An integral number that fits a long. */
public class LongNode(public val value: Long) : JsonNode() {
    override val isNumber: Boolean get() = true

    override val isIntegralNumber: Boolean get() = true

    override fun longValue(): Long = value

    /**
     * Above 2^53 in magnitude the double may round, e.g. 2^53 + 1 becomes 2^53.
     */
    override fun doubleValue(): Double = value.toDouble()

    override fun bigIntegerValue(): BigInteger = BigInteger.fromLong(value)

    override fun asText(): String = value.toString()

    override fun equals(other: Any?): Boolean = other is LongNode && other.value == value

    override fun hashCode(): Int = value.hashCode()
}
