package org.quarevio.cypher.json

/** The object [JsonNode]: its entries keep the order they were set in. */
public class ObjectNode : JsonNode() {
    private val entries = LinkedHashMap<String, JsonNode>()

    override val isObject: Boolean get() = true

    override fun size(): Int = entries.size

    override fun get(name: String): JsonNode? = entries[name]

    override fun has(name: String): Boolean = entries.containsKey(name)

    /** The entries, in the order they were first set. */
    public fun properties(): Set<Map.Entry<String, JsonNode>> = entries.entries

    /** Set [name] to [value], replacing what it held. */
    public operator fun set(name: String, value: JsonNode): ObjectNode = apply { entries[name] = value }

    /** Set [name] to the string [value]. */
    public fun put(name: String, value: String): ObjectNode = set(name, TextNode(value))

    /** The values, in the order of their names. */
    override fun iterator(): Iterator<JsonNode> = entries.values.iterator()

    override fun equals(other: Any?): Boolean = other is ObjectNode && other.entries == entries

    override fun hashCode(): Int = entries.hashCode()
}
