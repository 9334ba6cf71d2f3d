package org.quarevio.cypher.json

import org.quarevio.QuarevioInternalApi

/**
 * A hook a host with driver types registers, so values the codec does not know itself, such as
 * UUIDs or durations, can still be encoded.
 *
 * The codec asks it about every value that is not already a [JsonNode], before its own cases.
 */
@QuarevioInternalApi
public interface CypherEncoder {
    /**
     * The [JsonNode] for [value], or `null` to let the codec continue with its own cases.
     */
    public fun tree(value: Any?): JsonNode?

    /**
     * The *already-serialized* JSON text for [value], or `null` to use [tree] instead. Lets a hook that
     * can emit its text directly skip the [JsonNode] round-trip. Ignored when plain (non-scientific)
     * decimals are requested, which the text cannot honour.
     */
    public fun text(value: Any?): String? = null
}
