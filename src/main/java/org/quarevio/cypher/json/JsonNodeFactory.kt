package org.quarevio.cypher.json

import com.ionspin.kotlin.bignum.integer.BigInteger

/** Makes [JsonNode]s; [instance] is the one to use. */
public class JsonNodeFactory private constructor() {
    /** A new empty object. */
    public fun objectNode(): ObjectNode = ObjectNode()

    /** A new empty array. */
    public fun arrayNode(): ArrayNode = ArrayNode()

    /** The string [value]. */
    public fun textNode(value: String): TextNode = TextNode(value)

    /** The long [value]. */
    public fun numberNode(value: Long): JsonNode = LongNode(value)

    /** The double [value]. */
    public fun numberNode(value: Double): JsonNode = DoubleNode(value)

    /** The integer [value], however wide. */
    public fun numberNode(value: BigInteger): JsonNode = BigIntegerNode(value)

    /** The JSON text [raw], written as it is. */
    public fun rawValueNode(raw: String): JsonNode = RawNode(raw)

    public companion object {
        /** The factory. */
        public val instance: JsonNodeFactory = JsonNodeFactory()
    }
}
