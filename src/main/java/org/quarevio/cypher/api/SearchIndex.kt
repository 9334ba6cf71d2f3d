package org.quarevio.cypher.api

import org.quarevio.QuarevioInternalApi

/**
 * What a host knows about a label's search index: whether it is a trigram index,
 * its Oracle Text setting, and its [name].
 */
@QuarevioInternalApi
data class SearchIndex(
    val trigram: Boolean = false,
    val oracleText: String? = null,
    val name: String? = null,
)
