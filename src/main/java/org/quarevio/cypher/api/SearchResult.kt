package org.quarevio.cypher.api

import org.quarevio.QuarevioInternalApi

/**
 * The result of planning a search: either a [SearchPlan] or a [Refusal]
 * explaining why the search cannot be planned.
 */
@QuarevioInternalApi
sealed interface SearchResult
