package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.SchemaPolicy

/**
 * Everything a sync plan is built from.
 *
 * [catalogs] are the declared schema; [runtime] is the declared runtime graph (optional — empty when
 * the store has no runtime entities). [policy] is the schema policy the plan is built under.
 *
 * [buildTimeoutMillis] is the build deadline carried with the request and must not be negative.
 * [DEFAULT_BUILD_TIMEOUT_MILLIS] is used when none is given.
 */
@QuarevioInternalApi
data class PlanRequest(
    val database: String,
    val operation: Operation,
    val catalogs: List<DeclaredCatalog> = emptyList(),
    val runtime: List<DeclaredCatalog> = emptyList(),
    val policy: SchemaPolicy = SchemaPolicy(),
    val buildTimeoutMillis: Long = DEFAULT_BUILD_TIMEOUT_MILLIS,
) {
    init {
        // Zero passes this check. A negative value throws IllegalArgumentException at
        // construction, and since copy() also runs init, a copy cannot carry a negative deadline
        // either.
        require(buildTimeoutMillis >= 0) { "buildTimeoutMillis must not be negative: $buildTimeoutMillis" }
    }

    companion object {
        /** 60s — the default build deadline. */
        const val DEFAULT_BUILD_TIMEOUT_MILLIS = 60_000L
    }
}
