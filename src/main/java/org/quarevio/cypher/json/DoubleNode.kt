/*
 * Wraps one double as a floating-point JSON number node, its text taken from jvmDoubleText.
 */
package org.quarevio.cypher.json

/** A double; its text is the JVM's shortest text for it. */
public class DoubleNode(public val value: Double) : JsonNode() {
    override val isNumber: Boolean get() = true

    override val isFloatingPointNumber: Boolean get() = true

    override val isDouble: Boolean get() = true

    override fun longValue(): Long = value.toLong()

    override fun doubleValue(): Double = value

    override fun asText(): String = jvmDoubleText(value)

    /**
     * Boxed equality: NaN equals NaN, and 0.0 and -0.0 differ, matching hashCode.
     */
    override fun equals(other: Any?): Boolean = other is DoubleNode && other.value.equals(value)

    override fun hashCode(): Int = value.hashCode()
}
