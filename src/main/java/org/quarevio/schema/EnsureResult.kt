package org.quarevio.schema

/** What ensuring one schema item came to. */
sealed interface EnsureResult {

    /** The item was missing and has been made. */
    data class Created(val info: SchemaItemInfo) : EnsureResult

    /** The item stands as declared. */
    data class AlreadyMatching(val info: SchemaItemInfo) : EnsureResult

    /** The item was dropped, where it stood as [previous], and made again as [info]. */
    data class Recreated(val previous: SchemaItemInfo?, val info: SchemaItemInfo) : EnsureResult

    /** The item stands as [existing], in another shape than [requested]; it is left as it is. */
    data class Drift(val existing: SchemaItemInfo, val requested: SchemaItemSpec) : EnsureResult

    /** The data breaks the constraint [spec]; [conflictingSample] holds groups of nodes that share keys. */
    data class Violation(val spec: ConstraintSpec, val conflictingSample: List<Map<String, Any?>>) : EnsureResult

    /** The constraint [spec] cannot be made while [index] stands over the same properties. */
    data class BlockedByIndex(val spec: ConstraintSpec, val index: SchemaItemInfo) : EnsureResult
}
