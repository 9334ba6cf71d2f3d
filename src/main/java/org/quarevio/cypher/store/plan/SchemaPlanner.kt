package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.marker.MarkerStatements
import org.quarevio.cypher.store.schema.StoreSchema
import org.quarevio.schema.SchemaDeclarations
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.made

/**
 * Plans schema work as a pure fold over recorded rounds.
 *
 * [start] and [resume] run the [SchemaProgram] against the outcomes recorded so far and return either
 * the actions to run next, with the state to store, or the finished report. [validate] tells what the
 * request would be refused for.
 */
@QuarevioInternalApi
class SchemaPlanner(
    private val store: StoreSchema,
    private val markers: MarkerStatements = MarkerStatements.of(store.ddl),
) {

    /** The refusal message for [request], or null when its declarations hold. */
    fun validate(request: PlanRequest): String? = try {
        // Each operation is checked as SchemaProgram checks it: Enforce and RecreateAll by their
        // owners' declarations, Ensure also by its items, an item call not at all.
        when (val operation = request.operation) {
            is Operation.Enforce -> Declarations.of(request, operation.owners)
            is Operation.RecreateAll -> Declarations.of(request, operation.owners)
            is Operation.Ensure -> if (operation.items.isNotEmpty()) {
                // Both checks must pass; the items' conflicts with each other are reported ahead
                // of the owner's.
                Declarations.merged(operation.items)
                Declarations.of(request, Owners.One(operation.owner))
            }
            // Only the items to remove are checked against each other.
            is Operation.Remove -> Declarations.merged(operation.items)
            is Operation.Item -> Unit
        }
        // Only a PlanRefusal becomes a message; any other exception reaches the caller.
        null
    } catch (refusal: PlanRefusal) {
        refusal.message
    }

    /** The first state: nothing done, nothing answered. */
    fun start(request: PlanRequest, now: Long): PlanStep =
        step(PlannerState(request, emptyList()), now)

    /**
     * [state] answered: the outcomes of the last round [state] was handed, answering what that round asked,
     * nothing more. The last round must be the open one: it is being answered now.
     */
    fun resume(state: PlannerState, outcomes: List<PlanOutcome>, now: Long): PlanStep {
        // Resume takes the state of a Run step; a Done step carries no state.
        val last = state.rounds.lastOrNull()
            ?: throw IllegalArgumentException("A plan that has not started has nothing to resume")
        // An answered round can't be answered again, so a second resume on the same state is
        // refused.
        require(last.outcomes.isEmpty()) { "The last round of the state was resumed already" }
        // A round gives back one outcome per action, unless it stops at the first action that failed.
        require(outcomes.isNotEmpty() && outcomes.size <= last.actions.size) {
            "A round of ${last.actions.size} action(s) gives back between one and ${last.actions.size} " +
                "outcome(s), not ${outcomes.size}"
        }
        // A short answer ends in Failed: a round of 3 actions may give back 2 outcomes only when
        // the second failed.
        require(outcomes.size == last.actions.size || outcomes.last() is PlanOutcome.Failed) {
            "A round stops early only at an action that failed"
        }
        require(outcomes.dropLast(1).none { it is PlanOutcome.Failed }) {
            "A round stops at the first action that fails"
        }
        // Queries and lower-copy reads are answered with Rows, other actions with Ran; any may fail.
        outcomes.forEachIndexed { i, outcome ->
            val action = last.actions[i]
            // SchemaProgram casts an answer to ReadLowerCopies to Rows once it is not Failed,
            // which this check makes hold.
            val rows = action is PlanAction.Query || action is PlanAction.ReadLowerCopies
            require(outcome is PlanOutcome.Failed || (outcome is PlanOutcome.Rows) == rows) {
                "Action $i of round ${state.rounds.size - 1}, $action, is answered " +
                    "${if (rows) "Rows" else "Ran"} or Failed, not $outcome"
            }
        }
        // Only the open last round takes the outcomes. Earlier rounds stay as recorded, so the
        // replay is fed the same answers again.
        val resumed = state.copy(rounds = state.rounds.dropLast(1) + last.copy(outcomes = outcomes))
        return step(resumed, now)
    }

    /** Run the program against its own recorded answers; stop to ask for more, or finish with its report. */
    private fun step(state: PlannerState, now: Long): PlanStep {
        val replay = Replay(state.rounds, now)
        val report = try {
            // The program runs from the start each time, fed the recorded answers; a Suspend means
            // it reached an action no round has answered yet.
            SchemaProgram(store, markers, state.request, replay).run()
        } catch (suspended: Suspend) {
            null
        }
        return when {
            // A returned report is final only when nothing is pending. Otherwise the pending
            // actions go out as one more round, and the program is replayed with their outcomes.
            report != null && replay.pending.isEmpty() -> PlanStep.Done(report)
            else -> PlanStep.Run(
                actions = replay.pending.toList(),
                state = state.copy(rounds = state.rounds + PlanRound(now, replay.pending.toList())),
            )
        }
    }

    companion object {
        /**
         * The runtime catalogs after [operation] has run on [runtime]: an ensure merges its items into the
         * owner's catalog for [databases], a remove takes its items out of the owner's catalogs (on every
         * database when [databases] is null) and drops catalogs left empty. Other operations, and
         * declarations that would be refused, leave [runtime] as it is.
         */
        fun runtimeAfter(
            operation: Operation,
            runtime: List<RuntimeCatalog>,
            databases: Set<String>? = null,
        ): List<RuntimeCatalog> { return when (operation) {
            is Operation.Ensure -> {
                // A refused ensure changes nothing, as validate would refuse it.
                val given = try {
                    Declarations.merged(operation.items)
                } catch (refusal: PlanRefusal) {
                    return runtime
                }
                // An ensure of no items adds no catalog, not even an empty one.
                if (given.isEmpty()) {
                    runtime
                } else {
                    // A catalog matches only with the same owner and the very same databases; null
                    // databases match only a catalog whose databases are null.
                    val at = runtime.indexOfFirst { it.owner == operation.owner && it.databases == databases }
                    // Write over, not append: an item with the same identity replaces the earlier one.
                    val items = linkedMapOf<SchemaDeclarations.Key, SchemaItemSpec>()
                    // With no match, at is -1 and getOrNull gives null, so only the given items go
                    // in.
                    runtime.getOrNull(at)?.items
                        ?.forEach { items[it.runtimeAfterIdentity()] = it }
                    // Given items come after the existing ones and win on the same identity; a
                    // replaced item keeps the position it had.
                    given.forEach { items[it.runtimeAfterIdentity()] = it }
                    val ensured = RuntimeCatalog(operation.owner, databases, items.values.toList())
                    // A new catalog goes at the end; an existing one is replaced where it stands.
                    if (at < 0) runtime + ensured
                    else runtime.mapIndexed { i, it -> if (i == at) ensured else it }
                }
            }
            // A refused remove changes nothing.
            is Operation.Remove -> {
                try {
                    Declarations.merged(operation.items)
                } catch (refusal: PlanRefusal) {
                    return runtime
                }
                // Names don't count: an item is removed by kind, label and property set, so one
                // over [a, b] removes one declared over [b, a].
                val removed = operation.items.map { it.runtimeAfterIdentity() }.toSet()
                runtime.map { catalog ->
                    if (catalog.owner != operation.owner ||
                        (databases != null && catalog.databases != databases)
                    ) {
                        catalog
                    } else {
                        catalog.copy(
                            items = catalog.items.filter { it.runtimeAfterIdentity() !in removed },
                        )
                    }
                // ...and catalogs left without items are dropped.
                }.filter { it.items.isNotEmpty() }
            }
            is Operation.Enforce, is Operation.RecreateAll, is Operation.Item -> runtime
        } }

        /**
         * The catalogs in [runtime] that include [database], as [DeclaredCatalog]s without a checked-only
         * setting.
         */
        fun runtimeOn(database: String, runtime: List<RuntimeCatalog>): List<DeclaredCatalog> =
            runtime.filter { it.includes(database) }
                .map { DeclaredCatalog(owner = it.owner, items = it.items) }

        /** Identity for [runtimeAfter]: kind, label and the set of properties. */
        private fun SchemaItemSpec.runtimeAfterIdentity(): SchemaDeclarations.Key =
            SchemaDeclarations.Key(kind, label, made().properties.toSet())
    }
}
