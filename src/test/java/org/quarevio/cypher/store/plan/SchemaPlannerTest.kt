/*
 * Tests the schema planner end to end on SQLite in memory and on a PostgreSQL reached by URL, with
 * each parameterized test running once per store. A Db creates the graph's tables. Each of its
 * plan calls wraps an operation, the declared and runtime catalogs and a policy into a PlanRequest
 * and hands it to drive, which passes each round's actions to the Runner. The Runner turns actions
 * into JDBC calls, binds $name markers to positional parameters and decodes JSON columns. It
 * reports any SQLException as a failed outcome carrying its SQL state, error code and message.
 */
package org.quarevio.cypher.store.plan

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.quarevio.cypher.api.Compiled
import org.quarevio.cypher.api.CypherCompiler
import org.quarevio.cypher.api.GraphOptions
import org.quarevio.cypher.api.Store
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.store.ddl.SqlStoreDdl
import org.quarevio.cypher.store.ddl.SqliteDdl
import org.quarevio.cypher.store.schema.Cause
import org.quarevio.cypher.store.schema.StoreError
import org.quarevio.cypher.store.schema.StoreSchema
import org.quarevio.schema.EnsureResult
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.SchemaMode
import org.quarevio.schema.SchemaPolicy
import org.quarevio.schema.UniquenessConstraintSpec

/**
 * Drives [SchemaPlanner] as a caller does, on a real SQLite and a real PostgreSQL: each round's state is saved
 * as JSON and loaded back, and its actions are run by the caller's [Runner].
 */
class SchemaPlannerTest {

    /**
     * These specs are reused across plan calls within a test, so repeating a catalog can be
     * compared with what an earlier call created.
     */
    private val name = RangeIndexSpec("Person", listOf("name"))
    private val email = UniquenessConstraintSpec("Person", "email")
    private val handle = UniquenessConstraintSpec("Person", "handle")

    /**
     * Builds one owner named app at the given version, and the tests compare the written marker's
     * version with this string.
     */
    private fun catalog(version: String, vararg items: SchemaItemSpec) = listOf(DeclaredCatalog("app", version, items.toList()))

    /**
     * Reduces a report to the class names of its one owner's results, for example Created or
     * AlreadyMatching; single() throws if the report holds zero or several owners.
     */
    private fun DatabaseReport.results() = owners.single().results.map { it.result::class.simpleName }

    @ParameterizedTest
    @ValueSource(strings = [SQLITE, POSTGRES])
    fun `Enforce creates an owner's catalog, finds it matching, and recreates it for a new version`(store: String) {
        // use closes the Db after the block even when an assertion fails, so the PostgreSQL schema
        // is dropped either way.
        Db(store).use { db ->
            val created = db.plan(Operation.Enforce(), catalog("1", name, email))
            assertEquals(listOf("Created", "Created"), created.results(), "$created")
            // The marker's items are the inventory keys joined by a newline in catalog order, name
            // then email.
            assertEquals(WrittenMarker("1", "${name.inventoryKey}\n${email.inventoryKey}"), created.owners.single().marker)
            assertEquals(listOf("AlreadyMatching", "AlreadyMatching"), db.plan(Operation.Enforce(), catalog("1", name, email)).results())
            // Only the version changes, from 1 to 2, and with the same items both come back
            // Recreated instead of AlreadyMatching.
            assertEquals(listOf("Recreated", "Recreated"), db.plan(Operation.Enforce(), catalog("2", name, email)).results())
        }
    }

    @ParameterizedTest
    @ValueSource(strings = [SQLITE, POSTGRES])
    fun `a uniqueness violation is reported with its sample under WARN and fails the owner under FAIL_FAST`(store: String) {
        Db(store).use { db ->
            repeat(2) { db.runner.execute("INSERT INTO ${db.ddl.nodes} (labels, props) VALUES ('[\"Person\"]', '{\"handle\": \"ann\"}')") }
            // Under WARN the violation comes back as the item's result with a sample of the
            // conflicting values.
            val warned = db.plan(Operation.Enforce(), catalog("1", handle), policy = SchemaPolicy(mode = SchemaMode.WARN))
            val sample = (warned.owners.single().results.single().result as EnsureResult.Violation).conflictingSample.single()
            assertEquals(mapOf("handle" to "ann"), sample["properties"])
            // The sample groups duplicates by value: one group, handle ann, counting both inserted
            // nodes.
            assertEquals(2L, sample["count"])
            // With the default policy the same data fails the owner instead: the failure text
            // names the violation and no marker is written.
            val failed = db.plan(Operation.Enforce(), catalog("1", handle)).owners.single()
            assertTrue(failed.failure!!.contains("VIOLATION: UNIQUENESS_CONSTRAINT on Person[handle]"), failed.failure)
            assertNull(failed.marker)
        }
    }

    @ParameterizedTest
    @ValueSource(strings = [SQLITE, POSTGRES])
    fun `RecreateAll recreates what the owner declares and reports what it no longer declares as an orphan`(store: String) {
        Db(store).use { db ->
            db.plan(Operation.Enforce(), catalog("1", name, email))
            // Only email is declared now, so email is recreated and name, which the first Enforce
            // created, is listed as an orphan by its inventory key.
            val recreated = db.plan(Operation.RecreateAll(), catalog("1", email))
            assertEquals(listOf("Recreated"), recreated.results())
            assertEquals(listOf(name.inventoryKey), recreated.owners.single().orphans)
        }
    }

    @ParameterizedTest
    @ValueSource(strings = [SQLITE, POSTGRES])
    fun `a runtime Ensure, a single Item DROP, then Remove`(store: String) {
        Db(store).use { db ->
            val declared = catalog("1", name)
            db.plan(Operation.Enforce(), declared)
            val ensure = Operation.Ensure("app", listOf(handle, email))
            // runtimeAfter derives, from no earlier runtime catalogs, what the runtime catalogs
            // will be once the Ensure has run; plan passes them into the request.
            val runtime = SchemaPlanner.runtimeAfter(ensure, emptyList())
            val ensured = db.plan(ensure, declared, runtime)
            assertEquals(listOf("Created", "Created"), ensured.results())
            // The marker lists the declared items first, then the runtime items, each prefixed
            // with runtime:, in the order the Ensure named them.
            assertEquals("${name.inventoryKey}\nruntime:${handle.inventoryKey}\nruntime:${email.inventoryKey}", ensured.owners.single().marker?.items)

            // A single Item DROP returns only an ItemReport, here with dropped true for email.
            assertEquals(ItemReport(dropped = true), db.plan(Operation.Item(ItemCall.DROP, email), declared, runtime).item)

            val remove = Operation.Remove("app", listOf(handle))
            // The runtime catalogs are again derived ahead of the plan, this time from the
            // previous ones with the Remove applied.
            val removed = db.plan(remove, declared, SchemaPlanner.runtimeAfter(remove, runtime))
            assertEquals(Removal(1, emptyList()), removed.owners.single().removed)
            // handle is gone from the marker, while email is still listed as a runtime item even
            // though the single Item call dropped it.
            assertEquals("${name.inventoryKey}\nruntime:${email.inventoryKey}", removed.owners.single().marker?.items)
        }
    }

    @Test
    fun `validate refuses an item two owners declare differently`() {
        // Both owners declare the same label and property but give the index different names,
        // a_name and b_name, which is the conflict the refusal reports.
        val named = { owner: String -> DeclaredCatalog(owner, items = listOf(RangeIndexSpec("Person", listOf("name"), "${owner}_name"))) }
        val request = PlanRequest(DATABASE, Operation.Enforce(), listOf(named("a"), named("b")))
        // No connection is built: validate and a refused start work on the planner alone.
        val planner = SchemaPlanner(StoreSchema.of(SqliteDdl("g")))
        val refusal = planner.validate(request)
        assertTrue(refusal!!.startsWith("Conflicting schema declarations for RANGE_INDEX on Person[name]"), refusal)
        // start on a refused request returns Done at once, and its report's failure holds the same
        // text that validate returned.
        assertEquals(refusal, (planner.start(request, 0) as PlanStep.Done).report.failure)
    }

    /** A store to plan on: SQLite in memory, or a throwaway PostgreSQL schema dropped on close. */
    private class Db(store: String) : AutoCloseable {
        val sqlite = store == SQLITE
        val ddl: SqlStoreDdl = if (sqlite) SqliteDdl("g") else PostgresDdl("g")
        /**
         * A random 64-bit value printed as unsigned hex gives each PostgreSQL run a schema name of
         * its own on the shared server; SQLite never uses it.
         */
        private val schema = "plan_test_" + Random.nextLong().toULong().toString(16)
        /**
         * The PostgreSQL tests need a server reachable at PG_URL, while each SQLite connection
         * gets its own in-memory database.
         */
        private val connection = DriverManager.getConnection(if (sqlite) "jdbc:sqlite::memory:" else PG_URL)
        val runner = Runner(connection)
        private val planner = SchemaPlanner(StoreSchema.of(ddl))

        init {
            // SQLite gets its table DDL directly. PostgreSQL first creates the schema and switches
            // search_path to it, so the ensuring statement builds the tables inside it.
            val tables = if (sqlite) (ddl as SqliteDdl).ddl
            else listOf("CREATE SCHEMA $schema", "SET search_path TO $schema", (ddl as PostgresDdl).ensuring)
            tables.forEach { runner.execute(it) }
        }

        /** Plans [operation] round by round, saving the state as JSON and loading it back before each round runs. */
        fun plan(
            operation: Operation,
            catalogs: List<DeclaredCatalog>,
            runtime: List<RuntimeCatalog> = emptyList(),
            policy: SchemaPolicy = SchemaPolicy(),
        ): DatabaseReport {
            // runtimeOn ties the runtime catalogs to the database name main, the same name the
            // request itself carries.
            val request = PlanRequest(DATABASE, operation, catalogs, SchemaPlanner.runtimeOn(DATABASE, runtime), policy)
            return drive(planner, request, runner::run)
        }

        override fun close() {
            // CASCADE drops the tables built in init along with the schema; the SQLite database
            // ends with its connection.
            if (!sqlite) runner.execute("DROP SCHEMA $schema CASCADE")
            connection.close()
        }
    }

    /**
     * The caller's part: runs an action ([drive] runs a round's in order and stops at the first that fails), binds
     * `$name` markers, and decodes JSON rows (SQLite's marked statements, PostgreSQL's jsonb columns).
     */
    private class Runner(private val connection: Connection) {
        /**
         * Only an SQLException becomes a Failed outcome, which lets drive stop the round. Any
         * other exception, including the error for actions not handled here, propagates and fails
         * the test.
         */
        fun run(action: PlanAction): PlanOutcome = try {
            outcome(action)
        } catch (e: SQLException) {
            PlanOutcome.Failed(StoreError(Cause(e.sqlState, e.errorCode, message = e.message)))
        }

        private fun outcome(action: PlanAction): PlanOutcome = when (action) {
            is PlanAction.Query -> if (action.compiled) {
                // A Cypher read for the SQL store: compiled, its setup run, each row's `result` columns taken.
                val compiled = CypherCompiler.compile(Store.POSTGRES, GraphOptions("g"), action.statement) as Compiled
                // The compiled statement's setup runs first, on the same connection as its query.
                compiled.setup.forEach { execute(it) }
                // Each row is one JSON text column: it is parsed into plain values, and its map's
                // single value is taken, or null if the map holds zero or several entries.
                PlanOutcome.Rows(rows(compiled.sql, emptyMap()).map { row ->
                    (PlanJson.plain(CypherJson.readTree(row as String)) as Map<*, *>).values.singleOrNull()
                })
            } else {
                // A query that carries a delay sleeps first, so it reads the store after the pause
                // the planner asked for.
                Thread.sleep(action.delayMillis)
                PlanOutcome.Rows(rows(action.statement, action.parameters))
            }
            is PlanAction.Execute -> PlanOutcome.Ran.also { execute((action.statement as DdlStatement.Text).statement, action.parameters) }
            is PlanAction.WriteMarker -> PlanOutcome.Ran.also { execute(action.statement, action.parameters) }
            // Asked for only by ignoreCase items and by graph engines, which these tests do not declare or reach.
            else -> error("Not run here: $action")
        }

        fun execute(sql: String, parameters: Map<String, Any?> = emptyMap()) {
            prepared(sql, parameters).use { it.execute() }
        }

        /**
         * Each row with one column becomes that value, and a wider row becomes the list of its
         * columns in order.
         */
        private fun rows(sql: String, parameters: Map<String, Any?>): List<Any?> = prepared(sql, parameters).use { statement ->
            val result = statement.executeQuery()
            val columns = result.metaData
            buildList {
                while (result.next()) {
                    val row = (1..columns.columnCount).map { i ->
                        val json = sql.startsWith(SqliteDdl.JSON_ROWS) || columns.getColumnTypeName(i) == "jsonb"
                        result.getString(i)?.let { if (json) PlanJson.plain(CypherJson.readTree(it)) else it }
                    }
                    add(if (row.size == 1) row[0] else row)
                }
            }
        }

        /**
         * Without parameters the SQL goes to the driver unchanged, so any dollar sign in it is
         * left as written.
         */
        private fun prepared(sql: String, parameters: Map<String, Any?>) =
            if (parameters.isEmpty()) connection.prepareStatement(sql)
            else {
                // Names are taken in order of appearance, and a repeated name takes a position
                // each time. For example, a = $x OR b = $x becomes two ? markers, both bound to x.
                // getValue throws if a name is missing from the map.
                val names = MARKER.findAll(sql).map { it.groupValues[1] }.toList()
                connection.prepareStatement(MARKER.replace(sql, "?")).also { statement ->
                    names.forEachIndexed { i, name -> statement.setObject(i + 1, parameters.getValue(name)) }
                }
            }
    }

    private companion object {
        const val SQLITE = "SQLite"
        const val POSTGRES = "PostgreSQL"
        const val DATABASE = "main"
        /**
         * The environment variable QUAREVIO_PG_URL, when set, replaces the default local URL.
         */
        val PG_URL = System.getenv("QUAREVIO_PG_URL") ?: "jdbc:postgresql://localhost:55432/postgres?user=postgres"
        /**
         * Matches a dollar sign followed by a letter or underscore and then word characters; group
         * 1 is the name without the dollar sign.
         */
        val MARKER = Regex("""\$([A-Za-z_]\w*)""")
    }
}
