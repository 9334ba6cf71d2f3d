/*
 * Wraps an arbitrary-size integer as an integral JSON number; CypherJson creates it for BigInteger
 * values and for parsed integer text too large for a Long, and writes it through asText as
 * unquoted digits.
 */
package org.quarevio.cypher.json

import com.ionspin.kotlin.bignum.integer.BigInteger

/** An integral number wider than a long. */
public class BigIntegerNode(public val value: BigInteger) : JsonNode() {
    override val isNumber: Boolean get() = true

    override val isIntegralNumber: Boolean get() = true

    override fun longValue(): Long = value.longValue(false)

    override fun doubleValue(): Double = parseDouble(value.toString())

    override fun bigIntegerValue(): BigInteger = value

    override fun asText(): String = value.toString()

    override fun equals(other: Any?): Boolean = other is BigIntegerNode && other.value == value

    override fun hashCode(): Int = value.hashCode()
}
