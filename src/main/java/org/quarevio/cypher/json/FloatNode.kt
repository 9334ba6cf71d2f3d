package org.quarevio.cypher.json

/** A float, kept apart from a double so that it keeps its own text. */
public class FloatNode(public val value: Float) : JsonNode() {
    override val isNumber: Boolean get() = true

    override val isFloatingPointNumber: Boolean get() = true

    override val isFloat: Boolean get() = true

    override fun longValue(): Long = value.toLong()

    override fun doubleValue(): Double = value.toDouble()

    override fun asText(): String = jvmFloatText(value)

    override fun equals(other: Any?): Boolean = other is FloatNode && other.value.equals(value)

    override fun hashCode(): Int = value.hashCode()
}
