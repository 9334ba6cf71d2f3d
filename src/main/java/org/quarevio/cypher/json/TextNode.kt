/*
 * Wraps one string as a JSON string node; textValue and asText both give it back unchanged, and
 * equality compares it.
 */
package org.quarevio.cypher.json

/** A JSON string. */
public class TextNode(public val value: String) : JsonNode() {
    override val isTextual: Boolean get() = true

    override fun textValue(): String = value

    override fun asText(): String = value

    override fun equals(other: Any?): Boolean = other is TextNode && other.value == value

    override fun hashCode(): Int = value.hashCode()
}
