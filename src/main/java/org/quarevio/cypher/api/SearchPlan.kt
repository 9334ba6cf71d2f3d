package org.quarevio.cypher.api

import org.quarevio.QuarevioInternalApi

/**
 * A successfully planned search: the generated SQL and/or Cypher text, the
 * parameters to bind with it, and any warnings raised while planning.
 */
@QuarevioInternalApi
data class SearchPlan(
    val sql: String?,
    val cypher: String?,
    val parameters: Map<String, Any?>,
    val warnings: List<String> = emptyList(),
) : SearchResult
