package org.quarevio.cypher.store.plan

import org.quarevio.cypher.CompilerException
import org.quarevio.cypher.store.ddl.CatalogItem
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.ddl.FalkorDbDdl
import org.quarevio.cypher.store.ddl.SqlStoreDdl
import org.quarevio.cypher.store.ddl.UniqueRecreation
import org.quarevio.cypher.store.ddl.unsupportedTextIndex
import org.quarevio.cypher.store.marker.MarkerInventory
import org.quarevio.cypher.store.marker.MarkerStatements
import org.quarevio.cypher.store.marker.SchemaMarker
import org.quarevio.cypher.store.schema.ItemForm
import org.quarevio.cypher.store.schema.ObjectDrop
import org.quarevio.cypher.store.schema.SqlStoreSchema
import org.quarevio.cypher.store.schema.StoreError
import org.quarevio.cypher.store.schema.StoreSchema
import org.quarevio.cypher.store.schema.catalogItem
import org.quarevio.schema.ConstraintSpec
import org.quarevio.schema.EnsureResult
import org.quarevio.schema.IndexSpec
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemInfo
import org.quarevio.schema.SchemaItemKind
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.SchemaMode
import org.quarevio.schema.TextIndexSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.VectorIndexSpec
import org.quarevio.schema.lowercased
import org.quarevio.schema.made

/**
 * Reconciles the schema in a store with what was declared, asking the store through a [Replay]
 * and reporting what it did in a [DatabaseReport].
 */
internal class SchemaProgram(
    private val store: StoreSchema,
    private val markers: MarkerStatements,
    private val request: PlanRequest,
    private val io: Replay,
) {
    private val database = request.database
    private val policy = request.policy
    private val engine = store.engine

    private val log = mutableListOf<LogLine>()

    /** Listing rows by statement, as prefetched or asked; null for a listing that failed. */
    private val listings = mutableMapOf<String, List<Any?>?>()

    /** Marker reads already answered, by scope and property. */
    private val markerReads = mutableMapOf<Pair<String, String>, PlanOutcome>()

    /**
     * Marker reads asked during prefetch, so each is asked once even when its answer isn't there
     * yet.
     */
    private val prefetched = mutableSetOf<Pair<String, String>>()

    /** How a log line about a kept item tells how to make it again. */
    private var remake = "Call recreate() to make it again."

    /** How a log line about a cut-off recreate tells how to finish it. */
    private var finish = "Call recreate() to finish it."

    /**
     * Names of mismatches already warned of, upper-cased, so each is warned of once per run
     * whatever its case.
     */
    private val mismatchesSaid = mutableSetOf<String>()

    /**
     * An ensure or a remove of no items asks nothing and reports nothing.
     */
    fun run(): DatabaseReport = when (val operation = request.operation) {
        is Operation.Enforce -> apply(forceRecreate = false, owners = operation.owners, only = null)
        is Operation.RecreateAll -> apply(forceRecreate = true, owners = operation.owners, only = null)
        is Operation.Ensure ->
            if (operation.items.isEmpty()) report()
            else apply(
                forceRecreate = false,
                owners = Owners.One(operation.owner),
                only = operation.items.map { it.inventoryKey }.toSet(),
            )
        is Operation.Remove -> if (operation.items.isEmpty()) report() else remove(operation)
        is Operation.Item -> item(operation)
    }

    private fun report(
        owners: List<OwnerReport> = emptyList(),
        item: ItemReport? = null,
        failure: String? = null,
        rethrown: RawFailure? = null,
    ) = DatabaseReport(
        database,
        owners,
        item,
        failure,
        rethrown?.let { Rethrown(it.action, it.error, it.round) },
        log.toList(),
    )

    private fun apply(forceRecreate: Boolean, owners: Owners, only: Set<String>?): DatabaseReport {
        // A refusal is reported as the failure; no declarations at all give an empty report.
        val declarations = try {
            Declarations.of(request, owners)
        } catch (refusal: PlanRefusal) {
            return report(failure = refusal.message)
        } ?: return report()

        // Only owners the operation names are applied.
        val applied = declarations.ownerSpecs.keys
            .filter { owners.includes(it) }
            .sortedWith(NullAsEmptyOrder())
        if (applied.isEmpty()) return report()

        try {
            // A failed prefetch stops before any owner is applied, and the report has no owner
            // reports.
            prefetch(applied, declarations, only)
        } catch (raw: RawFailure) {
            return report(rethrown = raw)
        }

        val reports = mutableListOf<OwnerReport>()
        val failures = mutableListOf<String?>()
        for (owner in applied) {
            val run = OwnerRun(owner)
            try {
                applyOwner(run, declarations, forceRecreate, only)
                reports.add(run.report())
            } catch (failure: OwnerFailure) {
                // This owner failed; the others are still applied.
                log(LogLevel.ERROR, SCHEMA_MANAGER, "Schema application for owner '${owner ?: "schema"}' on '$database' failed: ${failure.message}")
                // Failures are collected so the report names each failed owner once all have run.
                failures.add(failure.message)
                reports.add(run.report(failure.message))
            } catch (raw: RawFailure) {
                reports.add(run.report())
                return report(owners = reports, rethrown = raw)
            }
        }

        val failure = if (failures.isEmpty()) null else
            "Schema application on database '$database' failed for ${failures.size} owner(s):\n${failures.joinToString("\n\n")}"
        return report(owners = reports, failure = failure)
    }

    /**
     * Prefetches what the owners' run will read: the markers of each owner and the listings the
     * declared items are found in.
     */
    private fun prefetch(owners: List<String?>, declarations: Declarations, only: Set<String>?) {
        // The preparing statement runs before any marker read.
        prepare()
        val specs = mutableListOf<SchemaItemSpec>()
        var singleton = false
        for (owner in owners) {
            val versioned = SchemaMarker.versionToken(declarations.contributing
                .filter { it.owner == owner }
                .map { it.version }) != null
            // One versioned owner is enough to need the marker's singleton constraint, and so the
            // constraints listing.
            singleton = singleton || versioned
            val scope = SchemaMarker.scopeFor(owner)
            // The version is read when the owner is versioned, or when an ensure writes it back.
            if (versioned || only != null) prefetchMarker(scope, "version")
            prefetchMarker(scope, "items")
            // getValue holds: the owners are keys of ownerSpecs.
            specs.addAll(declarations.ownerSpecs.getValue(owner).filter { only == null || it.inventoryKey in only })
        }
        // A versioned owner makes sure the marker's singleton constraint exists.
        prefetchListings(specs + listOfNotNull(SchemaMarker.CONSTRAINT.takeIf { singleton }))
        io.endPrefetch()
    }

    /** Runs the marker store's preparing statement, if it has one. */
    private fun prepare() {
        val prepare = markers.prepare ?: return
        val action = PlanAction.Execute(DdlStatement.Text(prepare), purpose = Purpose.PREPARE)
        val outcome = io.prefetch(action)
        // A failed prepare aborts as a raw failure, carrying its action and round.
        if (outcome is PlanOutcome.Failed) throw RawFailure(outcome.error, action, io.lastRound)
    }

    private fun prefetchMarker(scope: String, property: String) {
        if (!prefetched.add(scope to property)) return
        // A read not answered yet caches nothing; markerValue asks it again when it is needed.
        val outcome = io.prefetch(markerRead(scope, property)) ?: return
        markerReads[scope to property] = outcome
    }

    /**
     * Prefetches the listings the specs are found in: indexes by their kind, and constraints
     * together with the range indexes backing them where the store requires those.
     */
    private fun prefetchListings(specs: List<SchemaItemSpec>) {
        // A linked set asks each listing once, in the order first needed: one constraints listing
        // serves any number of constraints.
        val statements = linkedSetOf<String>()
        for (spec in specs) {
            // A text index the store can't make is refused later, not listed.
            if (spec is TextIndexSpec && !store.supportsTextIndex) continue
            when (val made = spec.made()) {
                is IndexSpec -> statements.add(store.ddl.listIndexesQuery(made.kind))
                is ConstraintSpec -> {
                    statements.add(store.ddl.listConstraintsQuery())
                    // These constraints get a range index first, so its listing is wanted too.
                    if (store.constraintsRequireBackingIndex) {
                        statements.add(store.ddl.listIndexesQuery(SchemaItemKind.RANGE_INDEX))
                    }
                }
            }
        }
        for (statement in statements) {
            // No answer records nothing, unlike a failed one, so the listing is asked later.
            val outcome = io.prefetch(listing(statement)) ?: continue
            // A failed listing is recorded as null.
            listings[statement] = (outcome as? PlanOutcome.Rows)?.rows
        }
    }

    private fun applyOwner(run: OwnerRun, declarations: Declarations, forceRecreate: Boolean, only: Set<String>?) {
        val owner = run.owner
        val ownerLabel = owner ?: "schema"
        val ensuring = only != null
        val specs = declarations.ownerSpecs.getValue(owner)
        val runtimeOnlyKeys = declarations.runtimeOnlyKeys[owner].orEmpty()
        val declaredByOthers = declarations.ownerSpecs
            .filterKeys { it != owner }
            .values.flatten()
            .map { it.inventoryKey }
            .toSet()
        val effectiveVersion = SchemaMarker.versionToken(declarations.contributing
            .filter { it.owner == owner }
            .map { it.version })
        val scope = SchemaMarker.scopeFor(owner)

        // Older copies of the scope's marker are deleted before the version is read from it.
        if (effectiveVersion != null) ensureSingleton(scope)

        // An ensure never recreates for a changed version; it only reads the stored version to
        // write it back unchanged.
        val storedVersion = if (effectiveVersion == null && !ensuring) null else markerValue(scope, "version")
        // The version is changed only when both are known: a first run, with no stored version, is
        // no change.
        val versionChanged = !ensuring && effectiveVersion != null && storedVersion != null && storedVersion != effectiveVersion
        // recreateOnStartup recreates the owner's items on every enforce, never on an ensure.
        val recreateOwner = versionChanged || (!ensuring && policy.recreateOnStartup)

        // Null where nothing was recorded; then nothing is carried or stale, and nothing is
        // orphaned.
        val recorded = markers.inventory(markerValue(scope, "items"))
        val declaredKeys = specs.map { it.inventoryKey }.toSet()
        // Recorded runtime items that no declared item's identity covers are carried over.
        val identities = specs.map { it.inventoryKey.removeSuffix(it.effectiveName) }
        val carried = recorded?.runtime.orEmpty().filter {
            it !in declaredKeys && identities.none { identity -> it.startsWith(identity) }
        }
        val stale = recorded?.stale.orEmpty()

        // Carried keys are kept, so they aren't reported as orphans.
        run.orphans = orphans(ownerLabel, recorded?.keys, declaredKeys + carried, declarations.coOwnedKeys)

        // An ensure applies only the items it names.
        val toApply = if (only == null) specs else specs.filter { it.inventoryKey in only }

        if (ensuring) log(LogLevel.INFO, SCHEMA_MANAGER, "Ensuring schema for owner '$ownerLabel' on '$database': ${toApply.size} runtime items, ${specs.size} declared in all")
        else log(LogLevel.INFO, SCHEMA_MANAGER, "Applying schema for owner '$ownerLabel' on '$database': ${specs.size} items (forceRecreate=$forceRecreate, versionChanged=$versionChanged, version=$effectiveVersion)")

        // Unbuilt indexes go to the run's list, reported and logged, instead of failing the owner.
        val build = Build(request.buildTimeoutMillis, run.unbuilt)

        // The hints name this owner; item calls keep the default recreate() hints.
        val quotedOwner = owner?.let { "\"$it\"" } ?: "null"
        remake = "SchemaManager.recreateAll($quotedOwner) makes it again."
        finish = "SchemaManager.recreateAll($quotedOwner) finishes it."
        for (spec in toApply) {
            val coOwned = spec.inventoryKey in declarations.coOwnedKeys
            // A co-owned item is recreated only when every item is forced.
            val recreate = forceRecreate || ((recreateOwner || spec.inventoryKey in stale) && !coOwned)
            val result = when (spec) {
                is IndexSpec -> applyIndex(spec, recreate, build)
                is ConstraintSpec -> applyConstraint(spec, recreate)
            }
            run.results.add(ItemOutcome(spec, result))
        }
        // The inventory is written only once the owner's items are applied.
        finish(ownerLabel, run) {
            val appliedKeys = toApply.map { it.inventoryKey }.toSet()
            // A stale runtime key stays stale only until it is applied.
            val staleAfter = stale.filter { it in runtimeOnlyKeys && it !in appliedKeys } +
                // A carried item stays stale, or becomes stale when a recreate passed it by.
                carried.filter { it in stale || forceRecreate || (recreateOwner && it !in declaredByOthers) }
            // Carried keys are kept both as keys and as runtime keys.
            val inventory = MarkerInventory(specs.map { it.inventoryKey } + carried, runtimeOnlyKeys + carried, staleAfter.toSet())
            // An ensure writes back the stored version, null included.
            run.marker = record(scope, if (ensuring) storedVersion else effectiveVersion, inventory)
        }
    }

    /**
     * Previously applied keys this owner no longer keeps, and no other owner shares, are orphans.
     * They are logged and left in place.
     */
    private fun orphans(ownerLabel: String, stored: List<String>?, kept: Set<String>, coOwnedKeys: Set<String>): List<String> {
        // No marker yet: nothing was applied before, so nothing is orphaned.
        if (stored == null) return emptyList()
        // Keys co-owned with another owner are never orphans.
        val orphans = stored.filter { it !in kept && it !in coOwnedKeys }
        if (orphans.isNotEmpty()) log(
            LogLevel.WARN, SCHEMA_MANAGER,
            "Owner '$ownerLabel' on '$database' previously applied ${orphans.size} item(s) it no longer declares (orphans): $orphans. " +
                "They are left in place; drop them manually, or via a deliberate recreate, if unwanted.",
        )
        return orphans
    }

    private fun applyIndex(
        spec: IndexSpec,
        forceRecreate: Boolean,
        build: Build,
    ): EnsureResult {
        if (forceRecreate) return recreateIndex(spec, build)
        val result = ensureIndex(spec, build)
        // Drift is recreated only where the policy allows; otherwise it is returned and reported.
        return if (result is EnsureResult.Drift && policy.recreateOnDrift) recreateIndex(spec, build) else result
    }

    private fun applyConstraint(spec: ConstraintSpec, forceRecreate: Boolean): EnsureResult {
        if (forceRecreate) return recreateConstraint(spec, policy.violationSampleSize, policy.replaceBlockingIndex)
        val result = ensureConstraint(spec, policy.violationSampleSize, policy.replaceBlockingIndex)
        return if (result is EnsureResult.Drift && policy.recreateOnDrift) {
            recreateConstraint(spec, policy.violationSampleSize, policy.replaceBlockingIndex)
        } else result
    }

    private fun finish(ownerLabel: String, run: OwnerRun, record: () -> Unit) {
        val outcomes = run.results
        val created = outcomes.count { it.result is EnsureResult.Created }
        val matching = outcomes.count { it.result is EnsureResult.AlreadyMatching }
        val recreated = outcomes.count { it.result is EnsureResult.Recreated }
        val problems = outcomes.filter {
            it.result is EnsureResult.Drift || it.result is EnsureResult.Violation || it.result is EnsureResult.BlockedByIndex
        }.map { describe(it.spec, it.result) } + run.unbuilt.map { describe(it) }
        log(
            LogLevel.INFO, SCHEMA_MANAGER,
            "Schema for owner '$ownerLabel' on '$database': $created created, $matching already matching, $recreated recreated, ${problems.size} needing attention",
        )

        // FAIL_FAST throws with every problem named. Other modes write the marker, then log each
        // problem.
        if (problems.isNotEmpty() && policy.mode == SchemaMode.FAIL_FAST) {
            throw OwnerFailure(
                "Schema application for owner '$ownerLabel' on database '$database' found problems:\n" +
                    problems.joinToString("\n") +
                    "\nResolve them, set quarevio.schema.recreate-on-drift=true (destructive), quarevio.schema.replace-blocking-index=true for an index in the way of a constraint, " +
                    "quarevio.schema.index-build-timeout longer for an index still being built, or set quarevio.schema.mode=WARN to continue with warnings.",
            )
        }
        record()
        for (problem in problems) log(LogLevel.WARN, SCHEMA_MANAGER, problem)
    }

    /** What is reported for an index that is still being built or failed to build. */
    private fun describe(index: UnbuiltIndex): String =
        if (index.stillBuilding) "  - STILL BUILDING: ${index.message}. It is left to be built, and waited for again on the next enforce"
        else "  - BUILD FAILED: ${index.message}. It is left in place, failed: drop or recreate it once the data it failed on is fixed"

    private fun describe(spec: SchemaItemSpec, result: EnsureResult): String = when (result) {
        is EnsureResult.Drift -> "  - DRIFT: ${spec.kind} on ${spec.label}${spec.properties} exists with a different shape: ${result.existing}"
        is EnsureResult.Violation -> "  - VIOLATION: ${spec.kind} on ${spec.label}${spec.properties} cannot be created \u2014 existing data violates it. Conflicting sample: ${result.conflictingSample}"
        is EnsureResult.BlockedByIndex -> "  - BLOCKED: ${spec.kind} on ${spec.label}${spec.properties} cannot be created while index ${result.index.name} is in the way of it. Drop the index, or replace it with the constraint"
        else -> ""
    }

    // --------------------------------------------------------------------
    // remove
    // --------------------------------------------------------------------

    /**
     * Removes items from an owner: drops each one no other owner declares or has recorded, leaves
     * the rest in place, and forgets the removed items in the owner's marker.
     */
    private fun remove(operation: Operation.Remove): DatabaseReport {
        val owner = operation.owner
        // The items must hold together; a refusal is the failure, with no owner report.
        val items = try {
            Declarations.merged(operation.items)
        } catch (refusal: PlanRefusal) {
            return report(failure = refusal.message)
        }
        val run = OwnerRun(owner)
        return try {
            // The merged items stand for the operation's own from here on.
            run.removal = removeItems(run, operation.copy(items = items))
            report(owners = listOf(run.report()))
        } catch (failure: OwnerFailure) {
            report(owners = listOf(run.report(failure.message)), failure = failure.message)
        } catch (raw: RawFailure) {
            report(owners = listOf(run.report()), rethrown = raw)
        }
    }

    private fun removeItems(run: OwnerRun, operation: Operation.Remove): Removal {
        val owner = operation.owner
        val ownerLabel = owner ?: "schema"
        val scope = SchemaMarker.scopeFor(owner)
        prepare()
        // The scope list is asked first, so the other owners' markers can be read.
        val scopesRead = io.prefetch(scopesQuery())
        prefetchMarker(scope, "items")
        prefetchListings(operation.items)
        io.endPrefetch()
        // Catalogues and other owners' runtime items that may declare the same items.
        val elsewhere = request.catalogs.filter { it.items.isNotEmpty() } +
            request.runtime.filter { it.owner != owner && it.items.isNotEmpty() }
        // A failed scope list fails the remove. Any other answer, none included, reads as no other
        // scope.
        val others = when (scopesRead) {
            is PlanOutcome.Rows -> scopesRead.rows.mapNotNull { value(it) }.filter { it != scope }
            is PlanOutcome.Failed -> throw OwnerFailure(scopesRead.error.messageOf())
            else -> emptyList()
        }
        // One marker read per other scope, asked unless already cached.
        val recordedElsewhere = others.associateWith {
            markers.inventory(markerValue(it, "items"))?.keys.orEmpty()
        }

        var dropped = 0
        val kept = mutableListOf<SchemaItemSpec>()
        for (spec in operation.items) {
            val identity = identityOf(spec)
            // Declarations matching by kind, label and properties, and markers recording the same.
            val owners = elsewhere
                .filter { other -> other.items.any { identityOf(it) == identity } }
                .map { it.owner ?: "schema" } +
                recordedElsewhere
                    .filterValues { keys -> keys.any { key -> key.recordsIdentity(spec) } }
                    .keys
            // An owner that both declares and records an item is named once.
            val declaring = owners.distinct()
            if (declaring.isNotEmpty()) {
                log(
                    LogLevel.WARN,
                    SCHEMA_MANAGER,
                    "${spec.kind} on ${spec.label}${spec.properties} is removed from owner '$ownerLabel' on '$database' " +
                        "and left in place, as ${declaring.joinToString { "'$it'" }} declare(s) it",
                )
                // A kept item is still taken out of this owner's marker below.
                kept.add(spec)
                continue
            }
            val removed = when (spec) {
                is IndexSpec -> dropIndex(spec)
                is ConstraintSpec -> dropConstraint(spec)
            }
            // Only items the store had count as dropped; a missing one is removed without a drop.
            if (removed) dropped++
        }

        // Read after the drops: the prefetched answer is used unless a write of this scope cleared
        // it.
        val inventory = markers.inventory(markerValue(scope, "items"))
        if (inventory != null) {
            // Every removed item is forgotten, kept ones too, under whatever name it was recorded.
            val gone = inventory.keys.filter { key -> operation.items.any { key.recordsIdentity(it) } }.toSet()
            // With nothing of these items recorded, the marker isn't written.
            if (gone.isNotEmpty()) {
                // The stored version is written back unchanged.
                val version = markerValue(scope, "version")
                run.marker = record(scope, version, MarkerInventory(inventory.keys - gone, inventory.runtime - gone, inventory.stale - gone))
            }
        }
        log(LogLevel.INFO, SCHEMA_MANAGER, "Schema for owner '$ownerLabel' on '$database': ${operation.items.size} removed, $dropped dropped, ${kept.size} left in place")
        return Removal(dropped, kept)
    }

    private fun identityOf(spec: SchemaItemSpec): Identity {
        return Identity(spec.kind, spec.label, spec.made().properties.toSet())
    }

    /**
     * Whether a recorded item key is of a spec: same kind and label, and the same properties in
     * any order.
     */
    private fun String.recordsIdentity(spec: SchemaItemSpec): Boolean {
        val made = spec.made()
        val head = "${made.kind}:${made.label}:"
        if (!startsWith(head)) return false
        // The length of the properties joined by commas: for [a, bc], 1 + 2 + 1 = 4, as in "a,bc".
        val length = made.properties.sumOf { it.length } + made.properties.size - 1
        val rest = substring(head.length)
        // A colon must follow the properties, which sets apart recorded properties that merely
        // begin with the same text.
        if (rest.length <= length || rest[length] != ':') return false
        val properties = rest.substring(0, length)
        // The same properties in another order match too, as "bc,a" does for [a, bc].
        return properties == made.properties.joinToString(",") || properties.split(",").sorted() == made.properties.sorted()
    }

    // --------------------------------------------------------------------
    // item
    // --------------------------------------------------------------------

    /** Ensures, recreates, or drops a single item. */
    private fun item(operation: Operation.Item): DatabaseReport {
        val spec = operation.spec
        // An item call reads no markers; only the listings are prefetched.
        prefetchListings(listOf(spec))
        io.endPrefetch()
        return try {
            val itemReport = when (operation.call) {
                // With no unbuilt list, an index left unbuilt fails the call.
                ItemCall.ENSURE -> ItemReport(
                    result = when (spec) {
                        is IndexSpec -> ensureIndex(spec, Build(PlanRequest.DEFAULT_BUILD_TIMEOUT_MILLIS, null))
                        is ConstraintSpec -> ensureConstraint(spec, policy.violationSampleSize, policy.replaceBlockingIndex)
                    },
                )
                ItemCall.RECREATE -> ItemReport(
                    result = when (spec) {
                        is IndexSpec -> recreateIndex(spec, Build(PlanRequest.DEFAULT_BUILD_TIMEOUT_MILLIS, null))
                        is ConstraintSpec -> recreateConstraint(spec, policy.violationSampleSize, policy.replaceBlockingIndex)
                    },
                )
                ItemCall.DROP -> ItemReport(
                    dropped = when (spec) {
                        is IndexSpec -> dropIndex(spec)
                        is ConstraintSpec -> dropConstraint(spec)
                    },
                )
            }
            report(item = itemReport)
        } catch (failure: OwnerFailure) {
            report(failure = failure.message)
        } catch (raw: RawFailure) {
            report(rethrown = raw)
        }
    }

    // --------------------------------------------------------------------
    // Marker
    // --------------------------------------------------------------------

    private fun markerRead(scope: String, property: String) =
        PlanAction.Query(markers.read(property), mapOf("scope" to scope), Purpose.MARKER)

    private fun scopesQuery(): PlanAction.Query {
        val sql = markers.scopes
        // Where the marker statements have no scopes query, the Cypher text is used; only then, on
        // a SQL store, is it marked compiled.
        val statement = sql ?: "MATCH (m:`_QuarevioSchema`) RETURN DISTINCT m.scope"
        return PlanAction.Query(statement, purpose = Purpose.SCOPES, compiled = sql == null && store.ddl is SqlStoreDdl)
    }

    /** The value of a marker property, or null for a marker that was never recorded. */
    private fun markerValue(scope: String, property: String): String? {
        // The first read of a pair asks the store; later reads use the cache until a write clears
        // it.
        val outcome = markerReads.getOrPut(scope to property) { io.ask(markerRead(scope, property)) }
        return when (outcome) {
            is PlanOutcome.Rows -> outcome.rows.firstOrNull()?.let { value(it) }
            is PlanOutcome.Failed -> {
                // A failed read is not kept.
                markerReads.remove(scope to property)
                throw OwnerFailure(outcome.error.messageOf())
            }
            else -> null
        }
    }

    /** A single-value row, named or positional. */
    private fun value(row: Any?): String? = when (row) {
        // A List row gives its first column, and any other value its text.
        null -> null
        is String -> row
        is List<*> -> row.firstOrNull()?.let { value(it) }
        else -> row.toString()
    }

    private fun ensureSingleton(scope: String) {
        val outcome = io.run(PlanAction.Execute(
            DdlStatement.Text(markers.deleteAllButNewest),
            mapOf("scope" to scope),
            Purpose.MARKER,
        ))
        if (outcome is PlanOutcome.Failed) throw OwnerFailure(outcome.error.messageOf())
        // An index in the way of the marker's constraint may be replaced.
        ensureConstraint(SchemaMarker.CONSTRAINT, DEFAULT_VIOLATION_SAMPLE_SIZE, true)
    }

    /**
     * Version and items go in one write, stamped with io's clock; reads of the scope after it ask
     * the store again.
     */
    private fun record(scope: String, version: String?, inventory: MarkerInventory): WrittenMarker {
        val items = inventory.items
        // Reads of this scope no longer hold once it is written.
        markerReads.keys.removeAll { it.first == scope }
        fun merge() = io.run(PlanAction.WriteMarker(
            scope,
            markers.merge,
            markers.mergeParameters(scope, version, items, io.clock()),
        ))
        // A failed write is tried once more.
        if (merge() is PlanOutcome.Failed) {
            // Two failures in a row fail the owner, with the second's message.
            val again = merge()
            if (again is PlanOutcome.Failed) throw OwnerFailure(again.error.messageOf())
        }
        return WrittenMarker(version, items)
    }

    // --------------------------------------------------------------------
    // Index schema
    // --------------------------------------------------------------------

    /** Makes sure an index exists in the shape declared, or reports how it differs. */
    private fun ensureIndex(spec: IndexSpec, build: Build): EnsureResult {
        requireSupported(spec)
        // The lowercase copies are checked against the data only when the index already exists.
        fillIn(spec) { findIndex(spec) == null }
        return ensureMadeIndex(spec.made(), build)
    }

    private fun ensureMadeIndex(spec: IndexSpec, build: Build): EnsureResult {
        val items = indexes(spec.kind)
        val existing = items.firstOrNull { store.matchesIdentity(it, spec) }
        val form = formOf(spec)
        // An object under the item's name that Quarevio didn't make comes first: it is drift,
        // whether or not an index matches.
        if (form is ItemForm.Mismatch) return mismatched(spec, existing, form)
        // No index listed, but the listing shows an older form: it is kept, not created.
        if (existing == null && form is ItemForm.Stale) return keptUnrecorded(spec, form)
        if (existing == null) {
            val related = items.firstOrNull { it.kind == spec.kind && it.label == spec.label }
            warnUnsupportedTuning(spec)
            ddl(store.ddl.createIndex(spec, related?.catalogItem))
            // Where the index isn't listed after the build, the result is made from the spec.
            val created = awaitBuilt(spec, findIndex(spec), build) ?: SchemaItemInfo.fromSpec(spec)
            log(LogLevel.INFO, INDEX_MANAGER, "Created $engine ${spec.kind} on ${spec.label}${spec.properties}")
            logEffectiveVectorConfig(spec, created)
            return EnsureResult.Created(created)
        }
        // An incomplete index is completed, unless it is of another version's form.
        if (store.isIncomplete(existing)) {
            if (form is ItemForm.Stale || form is ItemForm.Newer) {
                keepForm(spec, form)
                return EnsureResult.AlreadyMatching(existing)
            }
            ddl(store.ddl.createIndex(spec, existing.catalogItem))
            val completed = awaitBuilt(spec, findIndex(spec), build) ?: SchemaItemInfo.fromSpec(spec)
            log(LogLevel.INFO, INDEX_MANAGER, "Completed $engine ${spec.kind} on ${spec.label}${spec.properties}: it lacked part of what is made for it")
            return EnsureResult.Created(completed)
        }
        return if (store.matchesShape(existing, spec)) {
            keepForm(spec, form)
            // A matching index may still be building; it is waited for like a new one.
            val info = awaitBuilt(spec, existing, build) ?: existing
            EnsureResult.AlreadyMatching(info)
        } else {
            log(
                LogLevel.WARN, INDEX_MANAGER,
                "Index drift on ${spec.label}${spec.properties}: existing $existing does not match requested $spec. Call recreate() to replace it (destructive).",
            )
            EnsureResult.Drift(existing, spec)
        }
    }

    /** The listed index of a spec's identity, or null. */
    private fun findIndex(spec: IndexSpec, poll: Long? = null): SchemaItemInfo? =
        requireSupported(spec).let { spec.made() }.let { made -> indexes(made.kind, poll).firstOrNull { store.matchesIdentity(it, made) } }

    /** Drops the index a spec identifies, whatever its name. Reports whether it found one. */
    private fun dropIndex(spec: IndexSpec): Boolean {
        val info = findIndex(spec) ?: return false
        dropExisting(info, spec.made())
        return true
    }

    /** Drops and recreates an index; a missing index is simply created. */
    private fun recreateIndex(spec: IndexSpec, build: Build): EnsureResult {
        requireSupported(spec)
        fillIn(spec) { true }
        return recreateMadeIndex(spec.made(), build)
    }

    private fun recreateMadeIndex(spec: IndexSpec, build: Build): EnsureResult {
        // Found before anything is dropped, as its aliases are read from its record.
        val found = findIndex(spec)
        // The aliases of the old index are given to the new one.
        val aliases = if (found != null) aliasesOfIndex(spec) else emptyList()
        // Droppable mismatches under the name go first; one that can't be dropped ends the
        // recreate as drift.
        val cleared = clearMismatched(spec, found) { findIndex(spec) }
        cleared.drift?.let { return it }
        val existing = cleared.existing ?: found
        // With no listed index, older-form objects no record names are dropped instead.
        if (existing == null) dropUnrecorded(spec) else dropExisting(existing, spec)
        // Listed again after the drop, as the ddl call cleared the cache.
        val related = indexes(spec.kind).firstOrNull { it.kind == spec.kind && it.label == spec.label }
        warnUnsupportedTuning(spec)
        ddl(store.ddl.createIndex(spec, related?.catalogItem))
        val created = awaitBuilt(spec, findIndex(spec), build) ?: SchemaItemInfo.fromSpec(spec)
        // Aliases are given after the build, to the index as listed.
        if (aliases.isNotEmpty()) alias(created, aliases)
        logEffectiveVectorConfig(spec, created)
        log(
            LogLevel.WARN, INDEX_MANAGER,
            "Recreated $engine ${spec.kind} on ${spec.label}${spec.properties} \u2014 previously indexed data may be stale (vector indexes: stored embeddings need re-embedding)",
        )
        return EnsureResult.Recreated(existing, created)
    }

    /** Refuses a text index on a store that has no text indexes. */
    private fun requireSupported(spec: IndexSpec) {
        if (spec is TextIndexSpec && !store.supportsTextIndex) throw OwnerFailure(unsupportedTextIndex(spec, engine).message ?: "")
    }

    /** Warns of pinned vector tuning the store cannot express. */
    private fun warnUnsupportedTuning(spec: IndexSpec) {
        if (spec !is VectorIndexSpec || !spec.pinsPhysicalConfig) return
        val unsupported = store.unsupportedVectorTuning(spec)
        if (unsupported.isEmpty()) return
        log(
            LogLevel.WARN, INDEX_MANAGER,
            "Vector index ${spec.effectiveName} on ${spec.label}${spec.properties} pins $unsupported, which $engine cannot express \u2014 the engine will choose these instead. " +
                "Remove the pin or accept engine-chosen values on this backend.",
        )
    }

    /** Logs the configuration a created vector index ended up with. */
    private fun logEffectiveVectorConfig(spec: IndexSpec, created: SchemaItemInfo) {
        if (spec !is VectorIndexSpec) return
        val effective = created.vectorConfigDescription()
        if (effective.isEmpty()) return
        val pinned = if (spec.pinsPhysicalConfig) "partly pinned" else "engine defaults"
        val name = created.name ?: spec.effectiveName
        log(LogLevel.INFO, INDEX_MANAGER, "Vector index $name on ${spec.label}${spec.properties} effective config ($pinned): $effective")
    }

    /** Drops an existing index, narrowed to the spec's properties, and waits until it is gone. */
    private fun dropExisting(existing: SchemaItemInfo, spec: IndexSpec) {
        ddl(store.ddl.dropIndex(narrowTo(existing, spec).catalogItem))
        awaitDropped(spec)
        log(LogLevel.INFO, INDEX_MANAGER, "Dropped $engine ${spec.kind} on ${spec.label}${spec.properties}")
    }

    private fun narrowTo(existing: SchemaItemInfo, spec: IndexSpec): SchemaItemInfo {
        val narrowed = existing.properties.filter { it in spec.properties }
        // Narrowed only on a partial overlap: an index over [a, b, c] for a spec over [a, b] is
        // dropped as [a, b]. No overlap, or a full one, drops it as listed.
        return if (narrowed.isNotEmpty() && narrowed.size != existing.properties.size) existing.copy(properties = narrowed) else existing
    }

    /**
     * Waits for an index to finish building. An index still building or failed when the wait
     * ends is recorded as unbuilt where the build allows it, and fails the owner otherwise.
     */
    private fun awaitBuilt(spec: IndexSpec, item: SchemaItemInfo?, build: Build): SchemaItemInfo? {
        val awaitIndex = store.awaitIndexStatement
        if (awaitIndex != null) {
            // Where the index isn't listed, its declared name is waited for.
            val name = item?.name ?: spec.effectiveName
            val action = PlanAction.AwaitIndex(
                awaitIndex,
                mapOf(
                    "name" to name,
                    "timeout" to build.timeoutSeconds,
                ),
            )
            val outcome = io.run(action)
            // Any answer but Failed means the index is built.
            if (outcome !is PlanOutcome.Failed) return item
            val error = outcome.error
            // The round is taken now, before indexState asks another action.
            val round = io.lastRound
            // Where the wait failed for another reason than its timeout, the index's state decides.
            val stillBuilding = when {
                // A timeout means still building. Any other error is judged by the state the store
                // reports, and an unknown state rethrows it.
                store.isBuildTimeout(error) -> true
                else -> when (indexState(name)?.uppercase()) {
                    "FAILED" -> false
                    "POPULATING" -> true
                    else -> throw RawFailure(error, action, round)
                }
            }
            val whatBuilt = "$engine ${spec.kind} '$name' on ${spec.label}${spec.properties}"
            val message = if (stillBuilding) "$whatBuilt is still being built, having waited ${javaDuration(build.timeoutMillis)}: ${error.messageOf("null")}"
                else "$whatBuilt failed to build: ${error.messageOf("null")}"
            return unbuilt(UnbuiltIndex(spec, stillBuilding, message), item, build)
        }
        // On a synchronous store there is nothing to wait for.
        if (!store.indexOperationsAreAsync) return item
        val what = "$engine ${spec.kind} on ${spec.label}${spec.properties}"
        // The deadline counts on io's clock.
        val deadline = io.clock() + build.timeoutMillis
        var info = item
        // An index not yet listed is waited for like one still building.
        while (info == null || info.buildInProgress) {
            val left = deadline - io.clock()
            if (left <= 0) {
                val waited = javaDuration(build.timeoutMillis)
                val state = info?.status?.let { ": it is $it" }.orEmpty()
                return unbuilt(UnbuiltIndex(spec, true, "$what is still being built, having waited $waited$state"), info, build)
            }
            // Each poll waits at most 200 ms and at least 1 ms; a non-null poll always asks the
            // store, not the cache.
            info = findIndex(spec, poll = minOf(POLL_MILLIS, left).coerceAtLeast(1L))
        }
        if (info.buildFailed) return unbuilt(UnbuiltIndex(spec, false, "$what failed to build: it is ${info.status}"), info, build)
        return info
    }

    /** The state the store reports for an index, where it can be asked by name. */
    private fun indexState(name: String): String? {
        val statement = store.indexStateStatement ?: return null
        val outcome = io.ask(PlanAction.Query(statement, mapOf("name" to name), Purpose.STATE))
        // Only a single row that is a map with a String state counts; anything else gives null,
        // which rethrows above.
        return ((outcome as? PlanOutcome.Rows)?.rows?.singleOrNull() as? Map<*, *>)?.get("state") as? String
    }

    private fun unbuilt(index: UnbuiltIndex, item: SchemaItemInfo?, build: Build): SchemaItemInfo? =
        (build.unbuilt ?: throw OwnerFailure(index.message)).let { it.add(index); item }

    /** Waits until a dropped index is no longer listed. */
    private fun awaitDropped(spec: IndexSpec) {
        if (!store.indexOperationsAreAsync) return
        val deadline = io.clock() + ASYNC_TIMEOUT_MILLIS
        // The first check asks the store with no delay; those after it wait 200 ms each.
        var poll = 0L
        while (findIndex(spec, poll) != null) {
            // The deadline is checked only while the index is still listed, so a quick drop never
            // times out.
            if (io.clock() >= deadline) throw OwnerFailure(
                "Timed out after ${javaDuration(ASYNC_TIMEOUT_MILLIS)} waiting for ${spec.kind} on ${spec.label}${spec.properties} to be dropped",
            )
            poll = POLL_MILLIS
        }
    }

    /** The aliases recorded for an index on a SQL store; empty when there are none. */
    private fun aliasesOfIndex(spec: IndexSpec): List<String> {
        if (store.ddl !is SqlStoreDdl) return emptyList()
        // A failed listing gives no aliases rather than failing the recreate.
        val rows = listingRows(store.ddl.listIndexesQuery(spec.kind)) ?: return emptyList()
        // The first row of this index that has aliases.
        for (row in rows) {
            // Rows are parsed one by one to tell which belongs to this index.
            if (store.parseIndexRows(listOf(row)).firstOrNull { store.matchesIdentity(it, spec) } == null) continue
            store.aliasesOf(row)?.let { return it }
        }
        return emptyList()
    }

    /** Records [aliases] for an item on a SQL store. */
    private fun alias(item: SchemaItemInfo, aliases: List<String>) {
        val ddl = store.ddl as? SqlStoreDdl ?: return
        updateRecord(ddl.aliased(item.catalogItem, aliases))
    }

    /** Runs a statement that updates an item's record. */
    private fun updateRecord(statement: String) {
        val action = PlanAction.Execute(DdlStatement.Text(statement), purpose = Purpose.ALIASES)
        val outcome = io.run(action)
        // The cache is cleared before the failure is thrown, as the update may have changed the
        // listed records.
        listings.clear()
        if (outcome is PlanOutcome.Failed) throw RawFailure(outcome.error, action, io.lastRound)
    }

    // --------------------------------------------------------------------
    // Lowercase copies
    // --------------------------------------------------------------------

    /**
     * Fills the lowercase copies of a spec's properties on the data. Unless [fillAll] says all are to
     * be filled, only the properties no copy is recorded for are.
     */
    private fun fillIn(spec: SchemaItemSpec, fillAll: () -> Boolean) {
        val properties = spec.lowercased
        if (properties.isEmpty()) return
        // fillAll runs only when there are lowercase properties to fill.
        val missing = if (fillAll()) properties else {
            val action = PlanAction.ReadLowerCopies(spec.label, properties)
            val outcome = io.ask(action)
            if (outcome is PlanOutcome.Failed) throw RawFailure(outcome.error, action, io.lastRound)
            // The cast holds: resume lets ReadLowerCopies be answered only by Rows or Failed.
            val recorded = (outcome as PlanOutcome.Rows).rows
                .mapNotNull { row -> (row as? List<*>)?.takeIf { it.size == 2 && it[0] == spec.label }?.get(1) as? String }
                .toSet()
            properties.filter { it !in recorded }
        }
        if (missing.isEmpty()) return
        val filled = io.run(PlanAction.FillLowerCopies(spec.label, missing))
        // A failed fill fails the owner, unlike a failed read, which aborts as raw.
        if (filled is PlanOutcome.Failed) throw OwnerFailure(filled.error.messageOf())
    }

    // --------------------------------------------------------------------
    // Constraint schema
    // --------------------------------------------------------------------

    private fun ensureConstraint(spec: ConstraintSpec, violationSampleSize: Int, replaceBlockingIndex: Boolean): EnsureResult {
        requireConstrainable(spec.made())
        fillIn(spec) { findConstraint(spec) == null }
        return ensureMadeConstraint(spec.made(), violationSampleSize, replaceBlockingIndex)
    }

    private fun ensureMadeConstraint(spec: ConstraintSpec, violationSampleSize: Int, replaceBlockingIndex: Boolean): EnsureResult {
        // A constraint still building is waited for; one that vanishes meanwhile reads as missing.
        val info = findConstraint(spec)?.let { if (it.buildInProgress) awaitBuild(spec, untilListed = false) else it }
        val form = formOf(spec)
        if (form is ItemForm.Mismatch) return mismatched(spec, info, form)
        if (info == null && form is ItemForm.Stale) return keptUnrecorded(spec, form)
        if (info != null && info.buildFailed) {
            // A constraint whose build failed is dropped and created again.
            dropFailedBuild(spec, info)
            log(
                LogLevel.WARN, CONSTRAINT_MANAGER,
                "Dropped $engine ${spec.kind} on ${spec.label}${spec.properties}, whose build had failed, to build it again",
            )
        } else if (info != null) {
            return if (store.matchesShape(info, spec)) {
                // The marker's own constraint is adopted without warnings about its form.
                if (spec != SchemaMarker.CONSTRAINT) keepForm(spec, form) else adoptForm(form)
                EnsureResult.AlreadyMatching(info)
            } else {
                log(
                    LogLevel.WARN, CONSTRAINT_MANAGER,
                    "Constraint drift on ${spec.label}${spec.properties}: existing $info does not match requested $spec",
                )
                EnsureResult.Drift(info, spec)
            }
        }

        // A missing constraint held by the temporary index of a cut-off recreate is kept as it is.
        val sql = store.ddl as? SqlStoreDdl
        val schema = store as? SqlStoreSchema
        if (info == null && sql != null && schema != null) {
            val recreation = sql.recreation(spec)
            // Rows of a listing not cached are empty, and then no cut-off is found.
            val rows = listings[sql.listConstraintsQuery()].orEmpty()
            if (schema.cutOff(spec, rows, recreation.name, recreation.temporary)) {
                log(
                    LogLevel.WARN, CONSTRAINT_MANAGER,
                    "$engine ${spec.kind} on ${spec.label}${spec.properties} is held by ${recreation.temporary}, the index a recreate of it builds first, and nothing stands under " +
                        "${recreation.name}: that recreate was cut off, or is still running. It is kept and used as it is. $finish",
                )
                return EnsureResult.AlreadyMatching(SchemaItemInfo.fromSpec(spec))
            }
        }

        if (store.constraintsRequireBackingIndex) {
            // The backing range index is ensured first; with no unbuilt list, an unbuilt one fails
            // the owner.
            ensureIndex(RangeIndexSpec(spec.label, spec.properties), Build(PlanRequest.DEFAULT_BUILD_TIMEOUT_MILLIS, null))
        }
        try {
            ddl(store.ddl.createConstraint(spec))
        } catch (refused: RawFailure) {
            // A violation error with no repeated key in the data goes on to the checks below, and
            // is rethrown at the end.
            if (store.isViolation(refused.error)) {
                confirmedViolation(spec, violationSampleSize)?.let { return it }
            }
            if (store.isBlockedByIndex(refused.error)) {
                // A blocking error with no such index listed is rethrown as it was.
                val index = blockingIndex(spec) ?: throw refused
                if (!replaceBlockingIndex) {
                    log(LogLevel.WARN, CONSTRAINT_MANAGER, "Could not create constraint on ${spec.label}${spec.properties}: index ${index.name} is in the way of it")
                    return EnsureResult.BlockedByIndex(spec, index)
                }
                // The blocking index is replaced only when no key repeats in the data.
                val repeated = repeatedKeys(spec, violationSampleSize) ?: throw refused
                // Repeated keys make it a violation, and the index stays.
                if (repeated.isNotEmpty()) return violation(spec, repeated, violationSampleSize)
                ddl(store.ddl.dropIndex(index.catalogItem))
                log(LogLevel.INFO, CONSTRAINT_MANAGER, "Dropped index ${index.name} on ${spec.label}${spec.properties}, in the way of a constraint that replaces it")
                // Tried once more with replacement off, so a second block returns BlockedByIndex
                // instead of dropping again.
                return ensureMadeConstraint(spec, violationSampleSize, replaceBlockingIndex = false)
            }
            throw refused
        }

        // On these stores the create returns before the constraint is built.
        if (store.constraintCreationIsAsync) {
            return awaitAsyncCreation(spec, violationSampleSize)
        }

        val created = findConstraint(spec) ?: SchemaItemInfo.fromSpec(spec)
        log(LogLevel.INFO, CONSTRAINT_MANAGER, "Created $engine ${spec.kind} on ${spec.label}${spec.properties}")
        return EnsureResult.Created(created)
    }

    /** Refuses, on FalkorDB, a constraint it cannot make. */
    private fun requireConstrainable(spec: ConstraintSpec) {
        if (store.ddl !is FalkorDbDdl) return
        try {
            FalkorDbDdl.requireConstrainable(spec)
        } catch (e: CompilerException) {
            throw OwnerFailure(e.message ?: "")
        }
    }

    /** The constraint that already exists for a spec's identity, or null if the spec is new. */
    private fun findConstraint(spec: ConstraintSpec, poll: Long? = null): SchemaItemInfo? {
        val made = spec.made()
        return constraints(poll).firstOrNull { store.matchesIdentity(it, made) }
    }

    /** Drops the constraint a spec identifies, whatever its name. Reports whether it found one. */
    private fun dropConstraint(spec: ConstraintSpec): Boolean {
        val existing = findConstraint(spec)
        // Not listed: it may still stand under the temporary index of a cut-off recreate.
        if (existing == null) return dropCutOff(spec)
        // On SQL, what a recreate left over goes first.
        (store.ddl as? SqlStoreDdl)?.let { ddl(it.recreation(spec.made()).leftover) }
        ddl(store.ddl.dropConstraint(existing.catalogItem))
        log(LogLevel.INFO, CONSTRAINT_MANAGER, "Dropped $engine ${spec.kind} on ${spec.label}${spec.properties}")
        return true
    }

    /** Drops a constraint held only by the temporary index of a cut-off recreate. */
    private fun dropCutOff(spec: ConstraintSpec): Boolean {
        val sql = store.ddl as? SqlStoreDdl ?: return false
        val schema = store as? SqlStoreSchema ?: return false
        val made = spec.made()
        val recreation = sql.recreation(made)
        val rows = listings[sql.listConstraintsQuery()].orEmpty()
        if (!schema.cutOff(made, rows, recreation.name, recreation.temporary)) return false
        ddl(recreation.leftover)
        // Dropped by its declared name, as no listing names it.
        ddl(sql.dropConstraint(CatalogItem(made.kind, made.label, made.properties, made.effectiveName)))
        log(
            LogLevel.INFO, CONSTRAINT_MANAGER,
            "Dropped $engine ${spec.kind} on ${spec.label}${spec.properties}, held by ${recreation.temporary}, the index a recreate of it that was cut off built first",
        )
        return true
    }

    /** Drops an existing constraint and creates it again; on SQL stores it is recreated in place. */
    private fun recreateConstraint(spec: ConstraintSpec, violationSampleSize: Int, replaceBlockingIndex: Boolean): EnsureResult {
        requireConstrainable(spec.made())
        val sql = store.ddl as? SqlStoreDdl
        // Every recreate on SQL goes in place, whatever replaceBlockingIndex says.
        if (sql != null) return recreateInPlace(spec, sql, violationSampleSize)
        val existing = findConstraint(spec)
        // The old constraint is dropped first; a result other than Created is returned as it is,
        // with the old one gone.
        if (existing != null) ddl(store.ddl.dropConstraint(existing.catalogItem))
        fillIn(spec) { true }
        val result = ensureMadeConstraint(spec.made(), violationSampleSize, replaceBlockingIndex)
        return if (result is EnsureResult.Created) {
            EnsureResult.Recreated(existing, result.info)
        } else result
    }

    /**
     * Recreates a constraint on a SQL store: builds its replacement beside it, swaps it in, and
     * makes the constraint again, finishing a recreate that was cut off where it finds one.
     */
    private fun recreateInPlace(spec: ConstraintSpec, sql: SqlStoreDdl, violationSampleSize: Int): EnsureResult {
        val made = spec.made()
        val recreation = sql.recreation(made)
        val found = findConstraint(spec)
        val rows = listings[sql.listConstraintsQuery()].orEmpty()
        // A constraint recorded over its properties in another order than declared.
        val reordered = found?.takeIf { it.properties != made.properties }
        // Aliases are carried over only from a reordered constraint's row.
        val aliases = reordered?.let {
            rows.firstNotNullOfOrNull { row -> if (store.parseConstraintRows(listOf(row)).any { store.matchesIdentity(it, made) }) store.aliasesOf(row) else null }
        }.orEmpty()
        val storeSchema = store as? SqlStoreSchema
        val mismatches = storeSchema?.mismatchesOf(made, rows).orEmpty()
        // A mismatch that can't be dropped ends the recreate as drift before anything is dropped.
        mismatches.firstOrNull { !it.droppable }?.let { return mismatched(made, found, it) }
        // A mismatch under the recreation's own name is replaced by the recreate itself.
        val inPlace: (String) -> Boolean = { it.equals(recreation.name, ignoreCase = true) }
        val replaced = mismatches.firstOrNull { inPlace(it.name) }
        // Compared upper-cased, as inPlace compares names ignoring case.
        val others = mismatches.filter { !inPlace(it.name) }.map { it.name.uppercase() }.toSet()
        // The form is read without the rows of the mismatches about to be dropped.
        val kept = rows.filterNot { ((it as? Map<*, *>)?.get("object") as? String)?.uppercase() in others }
        val form = store.formOf(made, kept)
        // Unrecorded older-form objects are dropped only when no mismatch stands under the
        // recreation's name.
        val unrecorded = if (replaced == null) store.unrecordedDrops(made, rows) else emptyList()
        for (other in mismatches.filter { !inPlace(it.name) }) {
            ddl(store.dropMismatched(other.name))
            log(LogLevel.INFO, CONSTRAINT_MANAGER, droppedMismatch(made, other))
        }
        // Those under the recreation's own name go with the swap below, and are only logged there.
        for (drop in unrecorded.filter { !inPlace(it.name) }) {
            ddl(drop.statements)
            log(LogLevel.INFO, CONSTRAINT_MANAGER, droppedUnrecorded(made, drop, kept))
        }
        // The name a recreate of the reordered constraint would use, so a cut-off recreate under
        // it is found.
        val recorded = reordered?.let { sql.recreation(UniquenessConstraintSpec(made.label, it.properties)).name }
        // A cut-off recreate is finished instead of another being started.
        if (finishCutOff(made, recreation, rows, recorded)) {
            if (reordered != null) dropReordered(sql, made, reordered)
            return remake(made, recreation, found, violationSampleSize, aliases)
        }
        // Leftovers of an earlier recreate go before the refill and the build.
        ddl(recreation.leftover)
        val refillFailure = refill(spec)
        if (refillFailure != null) {
            // It is a violation only where the refilled copies repeat a key; otherwise the fill
            // error fails the owner.
            if (store.isViolation(refillFailure)) {
                refilledViolation(spec, violationSampleSize)?.let { return it }
            }
            throw OwnerFailure(refillFailure.messageOf())
        }
        try {
            ddl(recreation.build)
        } catch (refused: RawFailure) {
            // A violation with no repeated key rethrows the build error.
            if (store.isViolation(refused.error)) return confirmedViolation(made, violationSampleSize) ?: throw refused
            // Only the already-indexed error is handled; any other is rethrown.
            if (!store.isAlreadyIndexed(refused.error)) throw refused
            // The old index covers the same expressions, so it goes before the constraint is made.
            val dropped = if (reordered == null) recreation.name
                else sql.recreation(UniquenessConstraintSpec(made.label, reordered.properties)).name
            ddl(if (reordered == null) store.dropMismatched(recreation.name) else sql.dropConstraint(reordered.catalogItem))
            val what = "Dropped $engine index $dropped of ${made.kind} on ${made.label}${made.properties} before making it again: " +
                "Oracle builds no second index over the same expressions (ORA-01408), so the new one can't be built beside it."
            // Ours: no stranger under the name, and the form is this version's or merely
            // unrecorded.
            val ours = replaced == null && (form is ItemForm.Current || form is ItemForm.Unrecorded)
            if (ours) {
                log(
                    LogLevel.INFO, CONSTRAINT_MANAGER,
                    "$what It was made as this version makes it, so the data it held unique is unique still, but for a write in between",
                )
            } else {
                log(
                    LogLevel.WARN, CONSTRAINT_MANAGER,
                    "$what It was ${formText(form, replaced)}, not made as this version makes it: where the data repeats a key, ${made.label}${made.properties} is left with no index until the constraint is made",
                )
            }
            return remake(made, recreation, found, violationSampleSize, aliases)
        }
        ddl(recreation.swap)
        if (replaced != null) log(LogLevel.INFO, CONSTRAINT_MANAGER, droppedMismatch(made, replaced))
        for (drop in unrecorded.filter { inPlace(it.name) }) {
            log(LogLevel.INFO, CONSTRAINT_MANAGER, droppedUnrecorded(made, drop, kept))
        }
        if (reordered != null) dropReordered(sql, made, reordered)
        return remake(made, recreation, found, violationSampleSize, aliases)
    }

    private fun dropReordered(sql: SqlStoreDdl, spec: ConstraintSpec, reordered: SchemaItemInfo) {
        ddl(sql.dropConstraint(reordered.catalogItem))
        log(
            LogLevel.INFO, CONSTRAINT_MANAGER,
            "Dropped $engine ${spec.kind} on ${spec.label}${reordered.properties}, recorded over its properties in another order than declared, and forgot its record: it is made again over ${spec.label}${spec.properties}",
        )
    }

    /** How a log line names the form of an index it dropped. */
    private fun formText(form: ItemForm?, replaced: ItemForm.Mismatch?): String = when {
        replaced != null -> "an index Quarevio didn't make (${replaced.reason})"
        form is ItemForm.Stale -> "of ${form.found}"
        form is ItemForm.Newer -> "of form ${form.found}, a newer version's"
        form is ItemForm.Mismatch -> "an index Quarevio didn't make (${form.reason})"
        else -> "of another form"
    }

    /**
     * Finishes a recreate that was cut off, putting its temporary index in the place of the
     * constraint's. Returns whether there was one to finish.
     */
    private fun finishCutOff(spec: ConstraintSpec, recreation: UniqueRecreation, rows: List<Any?>, recorded: String? = null): Boolean {
        val schema = store as? SqlStoreSchema ?: return false
        if (!schema.cutOff(spec, rows, recreation.name, recreation.temporary, recorded)) return false
        ddl(recreation.finish)
        log(
            LogLevel.INFO, CONSTRAINT_MANAGER,
            "Put $engine index ${recreation.temporary} in the place of ${recreation.name} for ${spec.kind} on ${spec.label}${spec.properties}, finishing a recreate that was cut off",
        )
        return true
    }

    /** Fills all lowercase copies of a constraint's properties; returns the error, if it failed. */
    private fun refill(spec: ConstraintSpec): StoreError? {
        val properties = spec.lowercased
        if (properties.isEmpty()) return null
        val outcome = io.run(PlanAction.FillLowerCopies(spec.label, properties))
        return (outcome as? PlanOutcome.Failed)?.error
    }

    /** A violation among the refilled lowercase copies, or null when no key repeats. */
    private fun refilledViolation(spec: ConstraintSpec, violationSampleSize: Int): EnsureResult.Violation? {
        // The query asks for at least one row even where the sample size is zero or less.
        val limit = maxOf(violationSampleSize, 1)
        val repeated = repeatedKeys(spec, violationSampleSize, store.sampleRefilledConflictsQuery(spec, limit))
        if (repeated != null && repeated.isNotEmpty()) return violation(spec.made(), repeated, violationSampleSize)
        return null
    }

    /** Creates the constraint again after a recreate, and records it and its aliases. */
    private fun remake(spec: ConstraintSpec, recreation: UniqueRecreation, previous: SchemaItemInfo?, violationSampleSize: Int, aliases: List<String> = emptyList()): EnsureResult {
        try {
            ddl(store.ddl.createConstraint(spec))
        } catch (refused: RawFailure) {
            if (store.isViolation(refused.error)) return confirmedViolation(spec, violationSampleSize) ?: throw refused
            throw refused
        }
        // The record is updated only after the constraint is made; a refused make leaves it as it
        // was.
        updateRecord(recreation.remade)
        val sql = store.ddl as? SqlStoreDdl
        if (aliases.isNotEmpty() && sql != null) updateRecord(sql.aliased(
            CatalogItem(spec.kind, spec.label, spec.properties, spec.effectiveName),
            aliases,
        ))
        val created = findConstraint(spec) ?: SchemaItemInfo.fromSpec(spec)
        log(LogLevel.INFO, CONSTRAINT_MANAGER, "Created $engine ${spec.kind} on ${spec.label}${spec.properties}")
        return EnsureResult.Recreated(previous, created)
    }

    private fun awaitAsyncCreation(spec: ConstraintSpec, violationSampleSize: Int): EnsureResult {
        // With untilListed, awaitBuild never returns null: it returns a built item or throws.
        val info = awaitBuild(spec, untilListed = true)!!
        if (info.buildFailed) {
            dropFailedBuild(spec, info)
            // A failed build is a violation only if a key repeats in the data.
            val failed = "Constraint on ${spec.label}${spec.properties} failed to build on $engine, but no key it covers repeats in the data"
            return confirmedViolation(spec, violationSampleSize) ?: throw OwnerFailure(failed)
        }
        log(LogLevel.INFO, CONSTRAINT_MANAGER, "Created $engine ${spec.kind} on ${spec.label}${spec.properties}")
        return EnsureResult.Created(info)
    }

    /**
     * Drops a constraint whose build failed. A refused drop is rethrown only while the failed
     * constraint is still listed.
     */
    private fun dropFailedBuild(spec: ConstraintSpec, failed: SchemaItemInfo) {
        try {
            ddl(store.ddl.dropConstraint(failed.catalogItem))
        } catch (refused: RawFailure) {
            // A refused drop is ignored once the failed constraint is no longer listed as failed.
            if (findConstraint(spec)?.buildFailed == true) throw refused
        }
    }

    /** Polls for the item until built (and, optionally, until it becomes listed). */
    private fun awaitBuild(spec: ConstraintSpec, untilListed: Boolean): SchemaItemInfo? {
        val deadline = io.clock() + ASYNC_TIMEOUT_MILLIS
        var poll = 0L
        // The loop stops before a poll would run past the deadline.
        while (io.clock() + poll < deadline) {
            val info = findConstraint(spec, poll = poll)
            if (info == null && !untilListed) return null
            if (info != null && !info.buildInProgress) return info
            poll = POLL_MILLIS
        }
        throw OwnerFailure("Timed out after ${javaDuration(ASYNC_TIMEOUT_MILLIS)} waiting for constraint on ${spec.label}${spec.properties} to become operational")
    }

    /** Confirms a creation failure against the data: a violation where keys repeat, else null. */
    private fun confirmedViolation(spec: ConstraintSpec, violationSampleSize: Int): EnsureResult.Violation? {
        val repeated = repeatedKeys(spec, violationSampleSize)
        if (repeated != null && repeated.isNotEmpty()) return violation(spec, repeated, violationSampleSize)
        return null
    }

    /** The repeated keys the query finds; null where the store gave no rows. */
    private fun repeatedKeys(
        spec: ConstraintSpec,
        violationSampleSize: Int,
        query: String = store.sampleConflictsQuery(spec, maxOf(violationSampleSize, 1)),
    ): List<Map<String, Any?>>? {
        val probe = io.ask(PlanAction.Query(query, purpose = Purpose.SAMPLE))
        // A failed query gives null, not an empty list, so callers tell no data from no answer.
        val found = (probe as? PlanOutcome.Rows) ?: return null
        return found.rows.filterIsInstance<Map<*, *>>().map { row ->
            row.entries.associate { (key, value) -> key.toString() to value }
        }
    }

    private fun violation(spec: ConstraintSpec, repeated: List<Map<String, Any?>>, violationSampleSize: Int): EnsureResult.Violation {
        log(
            LogLevel.WARN, CONSTRAINT_MANAGER,
            "Could not create constraint on ${spec.label}${spec.properties}: existing data violates it",
        )
        // The sample is cut to the size; a negative size gives none.
        return EnsureResult.Violation(spec, repeated.take(maxOf(violationSampleSize, 0)))
    }

    /** The range index over exactly a constraint's label and properties, if one is listed. */
    private fun blockingIndex(spec: ConstraintSpec): SchemaItemInfo? {
        // Text indexes only where the store has them.
        val kinds = buildList {
            // Statements shared by several kinds are asked once; only a range index over exactly
            // the same properties, in the same order, matches.
            add(SchemaItemKind.VECTOR_INDEX)
            add(SchemaItemKind.RANGE_INDEX)
            add(SchemaItemKind.FULLTEXT_INDEX)
            if (store.supportsTextIndex) add(SchemaItemKind.TEXT_INDEX)
        }
        return kinds.map { store.ddl.listIndexesQuery(it) }.distinct()
            .flatMap { listingRows(it)?.let(store::parseIndexRows) ?: emptyList() }.distinct()
            .firstOrNull { it.kind == SchemaItemKind.RANGE_INDEX && it.label == spec.label && it.properties == spec.properties }
    }

    /** The form an item is read as from its listing; current where the listing wasn't read. */
    private fun formOf(spec: SchemaItemSpec): ItemForm {
        val listing = when (spec) {
            is IndexSpec -> store.ddl.listIndexesQuery(spec.kind)
            is ConstraintSpec -> store.ddl.listConstraintsQuery()
        }
        val rows = listings[listing]
        // An unread listing reads as the current form.
        return rows?.let { store.formOf(spec, it) } ?: ItemForm.Current
    }

    /** Reports an object Quarevio didn't make under an item's name as drift, logged once per name. */
    private fun mismatched(spec: SchemaItemSpec, existing: SchemaItemInfo?, form: ItemForm.Mismatch): EnsureResult.Drift {
        val logger = if (spec is ConstraintSpec) CONSTRAINT_MANAGER else INDEX_MANAGER
        val what = if (spec is ConstraintSpec) "Constraint" else "Index"
        val then = if (form.droppable) "Call recreate() to replace it (destructive)."
            else "Drop or rename it: Quarevio makes the item under that name, and recreate() leaves it."
        val stranger = if (form.droppable) "an index Quarevio didn't make" else "an object Quarevio didn't make"
        if (mismatchesSaid.add(form.name.uppercase())) log(
            LogLevel.WARN, logger,
            "$what drift on ${spec.label}${spec.properties}: ${form.name}, $stranger, stands under its name for the ${spec.kind}: it is ${form.reason}, so it is not taken as made. $then",
        )
        // With no listed item, the drift names the object under the name.
        val info = existing ?: SchemaItemInfo(spec.kind, spec.label, spec.properties, form.name)
        return EnsureResult.Drift(info, spec)
    }

    private fun clearMismatched(spec: SchemaItemSpec, found: SchemaItemInfo?, find: () -> SchemaItemInfo?): Cleared {
        val dropped = mutableSetOf<String>()
        var existing = found
        while (true) {
            val form = formOf(spec)
            if (form !is ItemForm.Mismatch) return Cleared(existing, null)
            // A name dropped once and found again stands as drift, so a drop the store did not
            // carry out cannot loop forever. A mismatch that can't be dropped is drift at once.
            if (!form.droppable || !dropped.add(form.name.uppercase())) return Cleared(existing, mismatched(spec, existing, form))
            ddl(store.dropMismatched(form.name))
            log(LogLevel.INFO, INDEX_MANAGER, droppedMismatch(spec, form))
            // Finding the item again also lists its kind anew. The ddl call above cleared the
            // cached listings, and without this re-read the next formOf would see no rows and take
            // the item as current.
            existing = find()
        }
    }

    private fun droppedMismatch(spec: SchemaItemSpec, form: ItemForm.Mismatch) =
        "Dropped $engine index ${form.name}, an index Quarevio didn't make under its name for ${spec.kind} on ${spec.label}${spec.properties}: it was ${form.reason}"

    /** Drops the objects of a stale form no record named, so the index is made in this version's form. */
    private fun dropUnrecorded(spec: IndexSpec) {
        // Nothing is dropped when the listing isn't cached.
        val rows = listings[store.ddl.listIndexesQuery(spec.kind)] ?: return
        if (formOf(spec) !is ItemForm.Stale) return
        for (drop in store.unrecordedDrops(spec, rows)) {
            ddl(drop.statements)
            log(LogLevel.INFO, INDEX_MANAGER, droppedUnrecorded(spec, drop, rows))
        }
    }

    private fun droppedUnrecorded(spec: SchemaItemSpec, drop: ObjectDrop, rows: List<Any?>): String {
        val found = (store.formOf(spec, rows) as? ItemForm.Stale)?.found
        return "Dropped $engine ${drop.what} ${drop.name}, of $found under its name for ${spec.kind} on ${spec.label}${spec.properties}, which no record named, to make it in this version's form"
    }

    /** Keeps an item of another version's form as it is, warning of it, and records an unrecorded form. */
    private fun keepForm(spec: SchemaItemSpec, form: ItemForm) {
        val logger = if (spec is ConstraintSpec) CONSTRAINT_MANAGER else INDEX_MANAGER
        if (form is ItemForm.Newer) log(
            LogLevel.WARN, logger,
            "$engine ${spec.kind} on ${spec.label}${spec.properties} was made by a newer version of Quarevio (form ${form.found}; this version makes form ${form.current}): this version uses it as it is.",
        )
        if (form is ItemForm.Stale) log(
            LogLevel.WARN, logger,
            "$engine ${spec.kind} on ${spec.label}${spec.properties} is of another form than this version makes (form ${form.expected} expected, found ${form.found}): it is kept and used as it is. $remake",
        )
        adoptForm(form)
    }

    private fun keptUnrecorded(spec: SchemaItemSpec, form: ItemForm.Stale): EnsureResult {
        keepForm(spec, form)
        return EnsureResult.AlreadyMatching(SchemaItemInfo.fromSpec(spec))
    }

    /** Writes the record of a form that has none. */
    private fun adoptForm(form: ItemForm) {
        if (form is ItemForm.Unrecorded) updateRecord(form.statement)
    }

    private fun listing(statement: String) = PlanAction.Query(statement, purpose = Purpose.LISTING)

    /** A listing's rows, from the cache unless polled; null where the listing failed. */
    private fun listingRows(statement: String, poll: Long? = null): List<Any?>? {
        // A cached null, from a failed listing, is handed out once and removed, so the next read
        // asks the store again. A poll always asks the store, with its delay.
        if (poll == null && statement in listings) return listings.getValue(statement) ?: listings.remove(statement)
        // Rows are cached; a failed answer, or none, clears the entry.
        return (io.ask(PlanAction.Query(statement, purpose = Purpose.LISTING, delayMillis = poll ?: 0L)) as? PlanOutcome.Rows)?.rows
            ?.also { listings[statement] = it }
            ?: null.also { listings.remove(statement) }
    }

    private fun indexes(kind: SchemaItemKind, poll: Long? = null): List<SchemaItemInfo> =
        listingRows(store.ddl.listIndexesQuery(kind), poll)?.let { store.parseIndexRows(it) } ?: emptyList()

    private fun constraints(poll: Long? = null): List<SchemaItemInfo> =
        listingRows(store.ddl.listConstraintsQuery(), poll)?.let { store.parseConstraintRows(it) } ?: emptyList()

    private fun ddl(statements: List<DdlStatement>) {
        try {
            // Statements run in order and stop at the first that fails.
            for (statement in statements) {
                val action = PlanAction.Execute(statement, purpose = Purpose.DDL)
                val outcome = io.run(action)
                if (outcome is PlanOutcome.Failed) throw RawFailure(outcome.error, action, io.lastRound)
            }
        } finally {
            // The catalogue may have changed, even where a statement failed.
            listings.clear()
        }
    }

    private fun log(level: LogLevel, logger: String, message: String) {
        log.add(LogLine(level, logger, message))
    }

    /** The first cause's message, or [none]. */
    private fun StoreError.messageOf(none: String = "An unknown error occurred"): String = causes.firstOrNull()?.message ?: none

    private class Cleared(val existing: SchemaItemInfo?, val drift: EnsureResult.Drift?)

    /** An item's kind, label and properties, whatever its name. */
    private data class Identity(val kind: SchemaItemKind, val label: String, val properties: Set<String>)

    private class OwnerRun(val owner: String?) {
        val results = mutableListOf<ItemOutcome>()
        val unbuilt = mutableListOf<UnbuiltIndex>()
        var orphans: List<String> = emptyList()
        var marker: WrittenMarker? = null
        var removal: Removal? = null

        fun report(failure: String? = null) = OwnerReport(owner, results.toList(), unbuilt.toList(), orphans, marker, failure, removal)
    }

    private companion object {
        const val SCHEMA_MANAGER = "SchemaManager"
        const val INDEX_MANAGER = "IndexManager"
        const val CONSTRAINT_MANAGER = "ConstraintManager"

        /** How long a poll of the store waits at most. */
        const val POLL_MILLIS = 200L

        /** How long a drop or an asynchronous constraint creation is waited for. */
        const val ASYNC_TIMEOUT_MILLIS = 30_000L

        /**
         * The sample size for the marker's own constraint.
         */
        const val DEFAULT_VIOLATION_SAMPLE_SIZE = 10
    }
}

/** [millis] as an ISO 8601 duration. */
fun javaDuration(millis: Long): String {
    // 0 gives PT0S, 90500 gives PT1M30.5S, and 3600000 gives PT1H.
    if (millis == 0L) return "PT0S"
    val seconds = millis / 1000
    val fraction = millis % 1000
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    val secs = seconds % 60
    val text = StringBuilder("PT")
    if (hours != 0L) text.append(hours).append('H')
    if (minutes != 0L) text.append(minutes).append('M')
    // The seconds part is written when there is one, and when nothing else is.
    if (secs != 0L || fraction != 0L || text.length <= 2) {
        text.append(secs)
        // Milliseconds as three digits less trailing zeros: 50 gives .05 and 500 gives .5.
        if (fraction > 0) text.append('.').append(fraction.toString().padStart(3, '0').trimEnd('0'))
        text.append('S')
    }
    return text.toString()
}
