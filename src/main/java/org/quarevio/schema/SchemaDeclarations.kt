package org.quarevio.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.CompilerException

/**
 * Collapses duplicate schema-item declarations to one declaration per item. Declarations are
 * duplicates when they share the same `(kind, label, properties)`.
 *
 * Each group is resolved as follows:
 *
 * - **Portable parameters must agree.** Items whose portable parameters disagree are a
 *   conflict and fail fast rather than silently picking a winner.
 * - **Pinned engine options win.** If a member pins engine options, that member is kept.
 *   More than one distinct pinning member is a conflict.
 * - **Otherwise a uniqueness constraint carrying a `nodeIdProperty` is preferred**, and failing
 *   that the first declaration wins.
 */
@QuarevioInternalApi
object SchemaDeclarations {

    /** The identity used to group duplicate declarations. */
    data class Key(
        val kind: SchemaItemKind,
        val label: String,
        val properties: Set<String>
    )

    fun deduplicate(specs: List<SchemaItemSpec>): List<SchemaItemSpec> {
        /**
         * LinkedHashMap keeps keys in first-seen order, so each resolved item appears where its
         * first declaration did.
         */
        val groups = LinkedHashMap<Key, MutableList<SchemaItemSpec>>()
        for (spec in specs) {
            // Properties go into a Set, so declarations listing the same properties in another
            // order, or repeating one, share a key.
            val key = Key(spec.kind, spec.label, spec.made().properties.toSet())
            groups.getOrPut(key) { mutableListOf() }.add(spec)
        }
        return groups.map { (key, group) -> resolveDeclarations(key, group) }
    }

    fun resolveDeclarations(key: Key, group: List<SchemaItemSpec>): SchemaItemSpec {
        // Portable parameters must not disagree across duplicates. Compare them blind to
        // engine options and provider metadata.
        val portable = group.map(::declared).distinct()
        if (portable.size > 1) conflict(key, "they disagree on portable parameters", portable)

        // Engine tuning that was pinned anywhere wins over the default. Two members may not pin
        // different tuning.
        val pinning = group.filterIsInstance<VectorIndexSpec>()
            .filter { it.engineOptions.isNotEmpty() }
            .distinct()
        // Identical pinning declarations collapse under distinct(), so repeating the same options
        // is not a conflict.
        if (pinning.size > 1) conflict(key, "more than one declaration pins engine options", pinning)
        pinning.firstOrNull()?.let { return it }

        // Prefer a uniqueness constraint declared with a create-time `nodeIdProperty`.
        group.firstOrNull { it is UniquenessConstraintSpec && it.nodeIdProperty != null }?.let { return it }

        // deduplicate only creates a group when adding its first spec, so a group is never empty
        // and first() does not throw.
        return group.first()
    }

    /** Declared intent, blind to provider minting and engine tuning — what duplicates must agree on. */
    private fun declared(spec: SchemaItemSpec): SchemaItemSpec = when (spec) {
        is VectorIndexSpec -> spec.withoutEngineOptions()
        is UniquenessConstraintSpec -> spec.copy(nodeIdProperty = null)
        else -> spec
    }

    /**
     * Returns Nothing, so callers can treat a conflict as ending control flow.
     */
    private fun conflict(key: Key, reason: String, offenders: List<SchemaItemSpec>): Nothing {
        throw CompilerException(
            "Conflicting schema declarations for ${key.kind} on ${key.label}${key.properties.toList()} (" +
                "$reason): ${offenders.joinToString("; ")}"
        )
    }
}
