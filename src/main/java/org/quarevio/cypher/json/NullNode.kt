/*
 * A single shared instance stands for JSON null, with text null.
 */
package org.quarevio.cypher.json

/** JSON `null`. */
public object NullNode : JsonNode() {
    override val isNull: Boolean get() = true

    override fun asText(): String = "null"
}
