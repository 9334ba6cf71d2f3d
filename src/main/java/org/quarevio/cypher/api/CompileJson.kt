package org.quarevio.cypher.api

import org.quarevio.cypher.json.CypherJson

/** The JSON answers for a request that could not be served. */
object CompileJson {
    /** The answer to a malformed request: `{"error": message}`. */
    fun error(message: String): String = CypherJson.writeValueAsString(mapOf("error" to message))

    /** The answer to a request refused with a reason: `{"refusal": message}`. */
    fun refusal(message: String): String = CypherJson.writeValueAsString(mapOf("refusal" to message))
}
