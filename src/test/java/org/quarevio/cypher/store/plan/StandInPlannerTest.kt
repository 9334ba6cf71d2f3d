package org.quarevio.cypher.store.plan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.ddl.FalkorDbDdl
import org.quarevio.cypher.store.ddl.MemgraphDdl
import org.quarevio.cypher.store.ddl.Neo4jDdl
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.ddl.StoreDdl
import org.quarevio.cypher.store.marker.SchemaMarker
import org.quarevio.cypher.store.marker.StoreStamp
import org.quarevio.cypher.store.marker.StoreStampStatements
import org.quarevio.cypher.store.schema.Neo4jSchema
import org.quarevio.cypher.store.schema.StoreError
import org.quarevio.cypher.store.schema.StoreSchema
import org.quarevio.schema.EnsureResult
import org.quarevio.schema.FullTextIndexSpec
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.SchemaMode
import org.quarevio.schema.SchemaPolicy
import org.quarevio.schema.TextIndexSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.VectorIndexSpec
import org.quarevio.stubs.FalkorDbStandIn
import org.quarevio.stubs.MemgraphStandIn
import org.quarevio.stubs.Neo4jStandIn
import org.quarevio.stubs.OracleStandIn
import org.quarevio.stubs.Refused
import org.quarevio.stubs.StandIn

/**
 * Drives [SchemaPlanner] as a caller does through the stand-ins in `stubs/` for the engines no server of runs
 * here: Enforce, Enforce again, a new version, a single Item DROP, a constraint the marker nodes violate, full-text
 * and vector indexes, and a store stamp; where an engine builds after its statement returns, the planner waits for it.
 */
class StandInPlannerTest {

    private val name = RangeIndexSpec("Person", listOf("name"))
    private val email = UniquenessConstraintSpec("Person", "email")
    private val search = listOf(FullTextIndexSpec("Person", listOf("bio"), analyzer = "english"), VectorIndexSpec("Person", "embedding", 3))

    @Test
    fun `Neo4j reports an index still populating after its wait, and finds it built on the next Enforce`() {
        val neo4j = Engine(Neo4jDdl, Neo4jStandIn())
        // A zero timeout stops the wait at once. Under WARN the unfinished index is reported as
        // unbuilt instead of failing the owner.
        val created = neo4j.lifecycle(SchemaPolicy(mode = SchemaMode.WARN), buildTimeoutMillis = 0, search + TextIndexSpec("Person", "nick"))
        assertTrue(created.owners.single().unbuilt.single().stillBuilding, "$created")
        assertEquals(listOf(mapOf("state" to "ONLINE")), neo4j.rows(Neo4jSchema().indexStateStatement, mapOf("name" to name.effectiveName)))
        // The label contains a space and so has to be quoted. No node carries it, so the sample
        // returns no rows.
        assertEquals(emptyList<Any?>(), neo4j.rows(Neo4jSchema().sampleConflictsQuery(UniquenessConstraintSpec("Big Person", "email"), 10)))
    }

    @Test
    fun `Memgraph plans through its stand-in`() {
        Engine(MemgraphDdl(), MemgraphStandIn()).lifecycle()
    }

    @Test
    fun `FalkorDB's indexes and constraints, built after their statements return, are polled for`() {
        val falkorDb = Engine(FalkorDbDdl, FalkorDbStandIn())
        falkorDb.lifecycle()
        // Counts only delayed listings, so at least one poll actually waited.
        assertTrue(falkorDb.polls > 0)
    }

    @Test
    fun `Oracle plans through its stand-in`() {
        val oracle = Engine(OracleDdl("g"), OracleStandIn())
        oracle.lifecycle()
        // The ignore-case sample lower-cases each key: the markers' versions "A" and "a" fall in one group.
        oracle.plan(Operation.Enforce(), listOf(catalog("d", "A", name), catalog("e", "a", name)))
        val lowered = oracle.rows(StoreSchema.of(oracle.ddl).sampleRefilledConflictsQuery(UniquenessConstraintSpec(SchemaMarker.LABEL, SchemaMarker.VERSION), 10))
        // Conflicts are grouped by the lower-cased value, so "A" and "a" come back as the single
        // group "a".
        assertEquals(listOf(mapOf(SchemaMarker.VERSION to "1"), mapOf(SchemaMarker.VERSION to "a")), lowered.map { (it as Map<*, *>)["properties"] })
    }

    /**
     * A null version is allowed, as for owner c below.
     */
    private fun catalog(owner: String, version: String?, vararg items: SchemaItemSpec) = DeclaredCatalog(owner, version, items.toList())

    private fun DatabaseReport.results(owner: String = "app") = owners.single { it.owner == owner }.results.map { it.result }

    /** The kinds of the results of a plan that did not fail. */
    private fun DatabaseReport.kinds(owner: String = "app") = results(owner).map { it::class.simpleName }.also { assertNull(failure, failure) }

    /** The path every engine takes; returns the first Enforce's report. */
    private fun Engine.lifecycle(
        policy: SchemaPolicy = SchemaPolicy(),
        buildTimeoutMillis: Long = PlanRequest.DEFAULT_BUILD_TIMEOUT_MILLIS,
        search: List<SchemaItemSpec> = this@StandInPlannerTest.search,
    ): DatabaseReport {
        // Only this first Enforce takes the given policy and timeout. The later ones use the
        // defaults.
        val created = plan(Operation.Enforce(), listOf(catalog("app", "1", name, email)), policy, buildTimeoutMillis)
        assertEquals(listOf("Created", "Created"), created.kinds(), "$created")
        assertEquals(WrittenMarker("1", "${name.inventoryKey}\n${email.inventoryKey}"), created.owners.single().marker)
        assertEquals(listOf("AlreadyMatching", "AlreadyMatching"), plan(Operation.Enforce(), listOf(catalog("app", "1", name, email))).kinds())
        assertEquals(listOf("Recreated", "Recreated"), plan(Operation.Enforce(), listOf(catalog("app", "2", name, email))).kinds())
        assertEquals(ItemReport(dropped = true), plan(Operation.Item(ItemCall.DROP, email), emptyList()).item)
        // Dropping an item already gone reports dropped = false instead of failing.
        assertEquals(ItemReport(dropped = false), plan(Operation.Item(ItemCall.DROP, email), emptyList()).item)

        // Owners a and b write markers of the same version, so a constraint over the markers' versions is violated.
        val versions = UniquenessConstraintSpec(SchemaMarker.LABEL, listOf(SchemaMarker.VERSION), nodeIdProperty = SchemaMarker.SCOPE_PROPERTY)
        val catalogs = listOf(catalog("a", "1", name), catalog("b", "1", name), catalog("c", null, versions))
        val violated = plan(Operation.Enforce(), catalogs, SchemaPolicy(mode = SchemaMode.WARN))
        val sample = (violated.results("c").single() as EnsureResult.Violation).conflictingSample.single()
        assertEquals(mapOf(SchemaMarker.VERSION to "1"), sample["properties"], "$violated")
        assertEquals(2L, sample["count"])
        assertEquals(listOf("a", "b"), (sample["nodes"] as List<*>).map { (it as Map<*, *>)[SchemaMarker.SCOPE_PROPERTY] })

        val searched = listOf(catalog("search", "1", *search.toTypedArray()))
        assertEquals(search.map { "Created" }, plan(Operation.Enforce(), searched).kinds("search"))
        assertEquals(search.map { "AlreadyMatching" }, plan(Operation.Enforce(), searched).kinds("search"))
        assertEquals(ItemReport(dropped = true), plan(Operation.Item(ItemCall.DROP, search[0]), emptyList()).item)

        val stamps = StoreStampStatements.of(ddl)
        // The stamp is assigned twice with different ids, and only the first is kept.
        for (id in listOf("first", "second")) standIn.run(stamps.assignIfAbsent, StoreStamp.assignParameters(id, "2025-01-01T00:00:00Z", StoreStamp.engine(ddl)))
        assertEquals(listOf(mapOf("id" to "first", "assignedAt" to "2025-01-01T00:00:00Z")), rows(stamps.readStamps))
        return created
    }

    private class Engine(val ddl: StoreDdl, val standIn: StandIn) {
        private val planner = SchemaPlanner(StoreSchema.of(ddl))

        /** The polls the planner asked for: listings after a pause. */
        var polls = 0

        fun plan(operation: Operation, catalogs: List<DeclaredCatalog>, policy: SchemaPolicy = SchemaPolicy(), buildTimeoutMillis: Long = PlanRequest.DEFAULT_BUILD_TIMEOUT_MILLIS) =
            drive(planner, PlanRequest("main", operation, catalogs, policy = policy, buildTimeoutMillis = buildTimeoutMillis), ::run)

        /** The caller's part: runs one action on the stand-in, a refusal reported as the driver's error. */
        private fun run(action: PlanAction): PlanOutcome = try {
            when (action) {
                is PlanAction.Query -> {
                    // Only a query with a delay counts, so the first listing, which does not wait,
                    // is not a poll.
                    if (action.delayMillis > 0) polls++
                    Thread.sleep(action.delayMillis)
                    PlanOutcome.Rows(rows(action.statement, action.parameters))
                }
                is PlanAction.Execute -> PlanOutcome.Ran.also {
                    when (val statement = action.statement) {
                        is DdlStatement.Text -> standIn.run(statement.statement, action.parameters)
                        is DdlStatement.Native -> standIn.command(statement.args.map { if (it == DdlStatement.Native.GRAPH_NAME) "g" else it })
                    }
                }
                is PlanAction.AwaitIndex -> PlanOutcome.Ran.also { standIn.run(action.statement, action.parameters) }
                is PlanAction.WriteMarker -> PlanOutcome.Ran.also { standIn.run(action.statement, action.parameters) }
                // Lower-case copies are asked for only by ignoreCase items, which these tests do not declare.
                else -> error("Not run here: $action")
            }
        } catch (refused: Refused) {
            // A refusal becomes Failed, so the driver stops the round there.
            PlanOutcome.Failed(StoreError(refused.error))
        }

        /** The rows a query returns: a record of one column as its value, of several as the map of them. */
        fun rows(statement: String, parameters: Map<String, Any?> = emptyMap()) =
            standIn.run(statement, parameters).map { if (it.size == 1) it.values.single() else it }
    }
}
