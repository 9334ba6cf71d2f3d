/*
 * Holds a JSON array as a mutable list of child nodes; get, set, size and iteration go straight to
 * that list, and add and addAll return the same node so appends can be chained.
 */
package org.quarevio.cypher.json

/** The array [JsonNode]. */
public class ArrayNode(private val items: MutableList<JsonNode> = mutableListOf()) : JsonNode() {
    override val isArray: Boolean get() = true

    override fun size(): Int = items.size

    override fun get(index: Int): JsonNode = items[index]

    /** Replace the element at [index]. */
    public operator fun set(index: Int, value: JsonNode) {
        items[index] = value
    }

    /** Append [value]. */
    public fun add(value: JsonNode): ArrayNode = apply { items.add(value) }

    /** Append every element of [values]. */
    public fun addAll(values: Collection<JsonNode>): ArrayNode = apply { items.addAll(values) }

    override fun iterator(): Iterator<JsonNode> = items.iterator()

    /**
     * Two arrays are equal when they hold equal elements in the same order.
     */
    override fun equals(other: Any?): Boolean = other is ArrayNode && other.items == items

    override fun hashCode(): Int = items.hashCode()
}
