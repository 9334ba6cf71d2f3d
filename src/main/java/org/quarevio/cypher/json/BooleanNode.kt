/*
 * Carries a JSON true or false; CypherJson writes it through asText, so it appears as the unquoted
 * word true or false.
 */
package org.quarevio.cypher.json

/** The boolean [JsonNode]s. */
public class BooleanNode(public val value: Boolean) : JsonNode() {
    override val isBoolean: Boolean get() = true

    override fun booleanValue(): Boolean = value

    override fun asText(): String = value.toString()

    override fun equals(other: Any?): Boolean = other is BooleanNode && other.value == value

    override fun hashCode(): Int = value.hashCode()
}
