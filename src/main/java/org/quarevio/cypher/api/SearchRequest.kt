package org.quarevio.cypher.api

import org.quarevio.QuarevioInternalApi

/**
 * One full-text search request.
 *
 * @param properties searched properties.
 */
@QuarevioInternalApi
data class SearchRequest(
    val labels: List<String>,
    val properties: List<String>,
    val query: String,
    val index: SearchIndex = SearchIndex(),
    val topK: Int? = null,
    val filtered: Boolean = false,
    val alias: String = "n",
    val scoreAlias: String = "_score",
)
