package org.quarevio.cypher.json

/** Already-serialized JSON text, written out as it is. */
public class RawNode(public val raw: String) : JsonNode() {
    override fun asText(): String = raw

    override fun equals(other: Any?): Boolean = other is RawNode && other.raw == raw

    override fun hashCode(): Int = raw.hashCode()
}
