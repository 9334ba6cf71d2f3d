package org.quarevio.cypher.json

import com.ionspin.kotlin.bignum.integer.BigInteger

/**
 * A node of the library's own JSON tree. Each kind of value is a subclass that overrides the
 * flags and readers that apply to it; the defaults describe a node that is none of them.
 */
public abstract class JsonNode : Iterable<JsonNode> {
    /** Whether this is JSON `null`. */
    public open val isNull: Boolean get() = false

    /** Whether this is an array. */
    public open val isArray: Boolean get() = false

    /** Whether this is an object. */
    public open val isObject: Boolean get() = false

    /** Whether this is a string. */
    public open val isTextual: Boolean get() = false

    /** Whether this is `true` or `false`. */
    public open val isBoolean: Boolean get() = false

    /** Whether this is a number of any kind. */
    public open val isNumber: Boolean get() = false

    /** Whether this is a whole number: a long or a wider integer. */
    public open val isIntegralNumber: Boolean get() = false

    /** Whether this is a number with a fraction: a double, a float or a decimal. */
    public open val isFloatingPointNumber: Boolean get() = false

    /** Whether this is a double. */
    public open val isDouble: Boolean get() = false

    /** Whether this is a float. */
    public open val isFloat: Boolean get() = false

    /** Whether this holds other nodes: an array or an object. */
    public open val isContainerNode: Boolean get() = isArray || isObject

    /** The number of elements or entries; zero for a value. */
    public open fun size(): Int = 0

    /** The element at [index] of an array, or null. */
    public open operator fun get(index: Int): JsonNode? = null

    /** The value under [name] of an object, or null. */
    public open operator fun get(name: String): JsonNode? = null

    /** Whether an object has an entry named [name]. */
    public open fun has(name: String): Boolean = false

    /** The string of a textual node, or null for any other. */
    public open fun textValue(): String? = null

    /** The value as text: a string itself, a number or boolean as written; empty for a container. */
    public open fun asText(): String = ""

    /** The boolean of a boolean node; false for any other. */
    public open fun booleanValue(): Boolean = false

    /** The number as a long, truncated; zero for a node that is no number. */
    public open fun longValue(): Long = 0L

    /** The number as a double; zero for a node that is no number. */
    public open fun doubleValue(): Double = 0.0

    /** The number as a big integer. */
    public open fun bigIntegerValue(): BigInteger = BigInteger.fromLong(longValue())

    /** The elements of an array or the values of an object; nothing for a value. */
    override fun iterator(): Iterator<JsonNode> = emptyList<JsonNode>().iterator()
}
