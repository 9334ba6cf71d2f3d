package org.quarevio.cypher.api

import org.quarevio.QuarevioInternalApi

/**
 * The catalog read that finds a label's full-text index: the [sql] to run and the
 * [parameters] to bind by name.
 */
@QuarevioInternalApi
data class CatalogLookup(
    val sql: String,
    val parameters: Map<String, Any?>,
)
