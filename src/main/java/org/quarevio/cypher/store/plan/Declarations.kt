package org.quarevio.cypher.store.plan

import org.quarevio.cypher.CompilerException
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.IndexSpec
import org.quarevio.schema.SchemaDeclarations
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.made

/**
 * Merged schema declarations per owner, built from a [PlanRequest]'s catalogs and runtime
 * contributions.
 *
 * Throws `PlanRefusal` when owners declare the same schema item differently and at least one
 * of those owners is among the given [Owners].
 */
internal class Declarations private constructor(
    /** Catalogs and runtime contributions with at least one item. */
    val contributing: List<DeclaredCatalog>,
    /** Merged specs per owner. */
    val ownerSpecs: Map<String?, List<SchemaItemSpec>>,
    /** Inventory keys declared by more than one owner. */
    val coOwnedKeys: Set<String>,
    /**
     * Per owner, inventory keys declared only by runtime contributions and not by that
     * owner's catalogs.
     */
    val runtimeOnlyKeys: Map<String?, Set<String>>,
) {
    companion object {
        fun of(request: PlanRequest, owners: Owners): Declarations? {
            val declared = request.catalogs.filter { it.items.isNotEmpty() }
            val ensured = request.runtime.filter { it.items.isNotEmpty() }
            val contributing = declared + ensured
            // Nothing to plan when every catalog and contribution is empty, so callers get null
            // rather than an empty instance.
            if (contributing.isEmpty()) return null

            // A null owner forms its own group; conflict messages show it as 'schema'.
            val ownerSpecs = contributing.groupBy { it.owner }.mapValues { (_, catalogs) ->
                merged(catalogs.flatMap { it.items })
            }
            // Runs on the merged per-owner specs, so a clash inside one owner has already been
            // refused by merged.
            conflictsAcrossOwners(request.database, ownerSpecs, owners)
            val runtimeOnlyKeys = ensured.groupBy { it.owner }.mapValues { (owner, catalogs) ->
                val atStartup = declared.filter { it.owner == owner }
                    .flatMap { it.items }.map { it.inventoryKey }.toSet()
                // Example: an owner's catalogs declare keys {a, b} and its runtime contributions
                // {b, c}, giving {c}.
                catalogs.flatMap { it.items }.map { it.inventoryKey }.toSet() - atStartup
            }
            // coOwnedKeys counts each key once per owner, so one owner repeating a key never makes
            // it co-owned.
            return Declarations(contributing, ownerSpecs, coOwnedKeys(ownerSpecs), runtimeOnlyKeys)
        }

        /**
         * Drop duplicate declarations, then put indexes ahead of constraints.
         */
        fun merged(specs: List<SchemaItemSpec>): List<SchemaItemSpec> =
            try {
                val deduplicated = SchemaDeclarations.deduplicate(specs)
                deduplicated.filterIsInstance<IndexSpec>() + deduplicated.filterIsInstance<ConstraintSpec>()
            } catch (e: CompilerException) {
                // Contradictory declarations are refused at plan time.
                throw PlanRefusal(e.message ?: e.toString())
            }

        private fun conflictsAcrossOwners(
            database: String,
            ownerSpecs: Map<String?, List<SchemaItemSpec>>,
            owners: Owners,
        ) {
            class Owned(val owner: String?, val spec: SchemaItemSpec)

            // Items are keyed by kind, label and property set, so the same properties in a
            // different order count as one item.
            val byIdentity = mutableMapOf<Triple<Any?, Any?, Set<Any?>>, MutableList<Owned>>()
            for ((owner, specs) in ownerSpecs) {
                for (spec in specs) {
                    val made = spec.made()
                    byIdentity
                        .getOrPut(Triple(spec.kind, spec.label, made.properties.toSet())) { mutableListOf() }
                        .add(Owned(owner, spec))
                }
            }
            for ((identity, sharers) in byIdentity) {
                // Uniqueness constraints are compared without their name.
                val distinct = sharers.map {
                    if (it.spec is UniquenessConstraintSpec) it.spec.copy(name = null) else it.spec
                }.distinct()
                // Identical declarations from several owners are not a conflict; they show up in
                // coOwnedKeys instead.
                if (distinct.size <= 1) continue
                // Conflicts are refused only when at least one sharer is among the given owners;
                // disagreements solely between other owners pass through.
                if (sharers.any { owners.includes(it.owner) }) {
                    throw PlanRefusal(
                        "Conflicting schema declarations for ${identity.first} on " +
                            "${identity.second}${identity.third.toList()} on database '$database', across owners: " +
                            sharers.joinToString("; ") { "'${it.owner ?: "schema"}' declares ${it.spec}" } +
                            ". Reconcile the declaration, or have only one owner declare this item.",
                    )
                }
            }
        }

        /**
         * Inventory keys declared by two or more owners.
         */
        private fun coOwnedKeys(ownerSpecs: Map<String?, List<SchemaItemSpec>>): Set<String> =
            ownerSpecs.values
                .flatMap { specs -> specs.map { it.inventoryKey }.distinct() }
                .groupingBy { it }
                .eachCount()
                .filterValues { it > 1 }
                .keys
    }
}
