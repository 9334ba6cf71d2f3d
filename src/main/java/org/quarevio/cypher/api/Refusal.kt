package org.quarevio.cypher.api

/**
 * Why a compile or a search answered with a message instead of a query.
 */
data class Refusal(val message: String) : CompileResult, SearchResult
