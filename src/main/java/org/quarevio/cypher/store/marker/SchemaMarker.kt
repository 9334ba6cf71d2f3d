package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.UniquenessConstraintSpec

/**
 * Engine-neutral model of the quarevio-managed schema-version **marker node**.
 *
 * A schema engine records the schema items it manages (each identified by
 * [org.quarevio.schema.SchemaItemSpec.inventoryKey]) in a marker node inside the
 * managed store. The marker carries the [LABEL], is keyed by its [SCOPE_PROPERTY]
 * ([DEFAULT_SCOPE] if unscoped) and holds the [VERSION] token, the [ITEMS]
 * inventory and the [APPLIED_AT] instant of its last write.
 */
@QuarevioInternalApi
object SchemaMarker {

    /** The store label carrying the marker node. */
    const val LABEL: String = "_QuarevioSchema"

    /** Property keying the marker to its scope. */
    const val SCOPE_PROPERTY: String = "scope"

    /** Scope used when no explicit owner is given. */
    const val DEFAULT_SCOPE: String = "schema"

    /** Marker attribute: the version token. */
    const val VERSION: String = "version"

    /** Marker attribute: the managed item inventory keys. */
    const val ITEMS: String = "items"

    /** Marker attribute: instant of the last write. */
    const val APPLIED_AT: String = "appliedAt"

    /** Separates the inventory keys stored in [ITEMS]. */
    const val SEPARATOR: String = "\n"

    /** Prefix labelling a runtime-item token of a version. */
    const val RUNTIME_PREFIX: String = "runtime:"

    /** Prefix labelling a stale runtime-item token of a version. */
    const val STALE_RUNTIME_PREFIX: String = "runtime-stale:"

    /** Joins the tokens of a version token (see [versionToken]). */
    const val VERSION_SEPARATOR: String = "|"

    /** The uniqueness-constraint spec for the marker [LABEL] over [SCOPE_PROPERTY]. */
    val CONSTRAINT: UniquenessConstraintSpec =
        UniquenessConstraintSpec(LABEL, SCOPE_PROPERTY)

    /** The scope key for [owner], or [DEFAULT_SCOPE] when no owner is given. */
    fun scopeFor(owner: String?): String = owner ?: DEFAULT_SCOPE

    /**
     * Stable, order-independent version token for a marker's [VERSION]: the non-null
     * [versions] are distinct-sorted and joined by [VERSION_SEPARATOR], so equal content
     * yields an equal token regardless of order. `null` when no non-null version is given.
     */
    fun versionToken(versions: List<String?>): String? {
        // Nulls are dropped and duplicates collapsed before sorting, so the token ignores order
        // and repetition. Example: ["b", null, "a", "b"] gives parts ["a", "b"].
        val parts = versions.filterNotNull().distinct().sorted()
        // ["a", "b"] joins to "a|b". An empty list, or one holding only nulls, yields null rather
        // than an empty token.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(VERSION_SEPARATOR)
    }

    /** The marker keys an engine records for [specs] — the strings its items are identified by. */
    fun keys(specs: List<SchemaItemSpec>): List<String> = specs.map { it.inventoryKey }
}
