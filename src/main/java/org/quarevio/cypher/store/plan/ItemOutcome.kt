package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.EnsureResult
import org.quarevio.schema.SchemaItemSpec

/**
 * Per-item outcome within an operation: the spec paired with its
 * ensure result.
 */
@QuarevioInternalApi
data class ItemOutcome(
    val spec: SchemaItemSpec,
    val result: EnsureResult,
)
