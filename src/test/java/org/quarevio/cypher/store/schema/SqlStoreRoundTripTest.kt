/*
 * Drives the schema layer's statements through a real SQLite and a real PostgreSQL and checks the
 * rows they return. Each test applies the setup statements twice. Then roundTrip creates, lists,
 * parses and drops each spec, calling duplicate for the uniqueness spec, and stamps checks that
 * only the first stamp assignment is kept. All SQL goes through Runner, which binds `$name`
 * markers by position and decodes each first-column JSON value into plain Kotlin values.
 */
package org.quarevio.cypher.store.schema

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.json.JsonNode
import org.quarevio.cypher.json.ObjectNode
import org.quarevio.cypher.store.ddl.DdlStatement
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.store.ddl.SqlStoreDdl
import org.quarevio.cypher.store.ddl.SqliteDdl
import org.quarevio.cypher.store.marker.StoreStamp
import org.quarevio.cypher.store.marker.StoreStampStatements
import org.quarevio.schema.FullTextIndexSpec
import org.quarevio.schema.IndexSpec
import org.quarevio.schema.RangeIndexSpec
import org.quarevio.schema.SchemaItemInfo
import org.quarevio.schema.SchemaItemSpec
import org.quarevio.schema.UniquenessConstraintSpec
import org.quarevio.schema.VectorIndexSpec

/**
 * Declares, lists back, reads and drops each kind of item on a real SQLite and a real
 * PostgreSQL, as a caller's runner does: statements run in order, `$name` markers bound, JSON
 * rows decoded.
 */
class SqlStoreRoundTripTest {

    /**
     * These specs are shared by both tests; roundTrip spots the uniqueness spec by equality with
     * `unique` to run the duplicate check.
     */
    private val range = RangeIndexSpec("Person", listOf("name"))
    private val unique = UniquenessConstraintSpec("Person", "email")
    private val fullText = FullTextIndexSpec("Doc", listOf("title", "body"), analyzer = "english")

    @Test
    fun `SQLite makes, lists, reads and drops each kind, classifies a duplicate and keeps one stamp`() {
        DriverManager.getConnection("jdbc:sqlite::memory:").use { connection ->
            val ddl = SqliteDdl("g")
            val store = Runner(connection)
            // The second pass over the setup statements must not throw, so each statement has to
            // tolerate objects that already exist.
            repeat(2) { ddl.ddl.forEach { store.run(it) } }
            roundTrip(store, ddl, listOf(range, unique, VectorIndexSpec("Doc", "embedding", 3), fullText))
            stamps(store, ddl)
        }
    }

    @Test
    fun `PostgreSQL makes, lists, reads and drops each kind, classifies a duplicate and keeps one stamp`() {
        val url = System.getenv("QUAREVIO_PG_URL") ?: "jdbc:postgresql://localhost:55432/postgres?user=postgres"
        // toULong removes any minus sign and base 16 yields only digits and a to f, so the schema
        // name stays a plain unquoted identifier.
        val schema = "schema_test_" + Random.nextLong().toULong().toString(16)
        DriverManager.getConnection(url).use { connection ->
            val store = Runner(connection)
            // pg_trgm is installed in public, and the search path set below keeps public after the
            // test schema so its functions still resolve.
            store.run("CREATE EXTENSION IF NOT EXISTS pg_trgm SCHEMA public")
            store.run("CREATE SCHEMA $schema")
            // The finally block drops the test schema with CASCADE even when an assertion fails,
            // taking every object the test made with it.
            try {
                store.run("SET search_path TO $schema, public")
                val ddl = PostgresDdl("g")
                repeat(2) { store.run(ddl.ensuring) }
                roundTrip(store, ddl, listOf(range, unique, fullText))
                stamps(store, ddl)
                // A checked step whose node is gone rolls back the link before it: nothing was written, and none is counted.
                val stamp = "a".repeat(16) + ":" + "b".repeat(16)
                // Builds one plan step as JSON text: `r` is the step's position, and `expect`,
                // when given, is spliced in just before the closing brace.
                fun node(id: String, r: Int, expect: String = "") = """{"op": "node", "s": 0, "k": "$id", "key": "id", "id": "$id", "labels": ["P"], "r": $r, "fresh": "$stamp"$expect}"""
                val plan = listOf(node("a", 0), node("b", 1), """{"op": "link", "from": 0, "to": 1, "type": "T", "dir": "OUT"}""", node("c", 2, """, "expect": "cccccccccccccccc""""))
                // Interpolating the list relies on List.toString: the four JSON objects are joined
                // by commas inside brackets, which forms a JSON array. Runner.rows turns the
                // integral result into a Long, so the expected single row is 0L.
                assertEquals(listOf(0L), store.rows("""SELECT ${ddl.writes.write}('$plan', '[{"labels": ["P"], "key": "id"}]', '$stamp', 'COUNT', NULL)"""))
            } finally {
                store.run("DROP SCHEMA $schema CASCADE")
            }
        }
    }

    private fun roundTrip(store: Runner, ddl: SqlStoreDdl, specs: List<SchemaItemSpec>) {
        val schema = StoreSchema.of(ddl)
        for (spec in specs) {
            // Index specs are listed and parsed by their kind; any other spec, here only the
            // uniqueness constraint, goes through the constraint listing.
            val listing = if (spec is IndexSpec) ddl.listIndexesQuery(spec.kind) else ddl.listConstraintsQuery()
            val parse: (List<Any?>) -> List<SchemaItemInfo> =
                if (spec is IndexSpec) schema::parseIndexRows else schema::parseConstraintRows
            ddl.create(spec).forEach { store.run(it) }
            val rows = store.rows(listing)
            assertEquals(listOf(SchemaItemInfo.fromSpec(spec)), parse(rows), "$spec")
            assertEquals(ItemForm.Current, schema.formOf(spec, rows), "$spec")
            // The duplicate check must run while the constraint still exists, before the drop
            // below.
            if (spec == unique) duplicate(store, ddl, schema)
            // The item to drop is taken from the parsed listing, not from the spec, and single()
            // fails unless the listing held exactly one item.
            ddl.drop(parse(rows).single().catalogItem).forEach { store.run(it) }
            assertEquals(emptyList<SchemaItemInfo>(), parse(store.rows(listing)), "$spec")
        }
    }

    private fun duplicate(store: Runner, ddl: SqlStoreDdl, schema: StoreSchema) {
        val insert = "INSERT INTO ${ddl.nodes} (labels, props) VALUES ('[\"Person\"]', '{\"email\": \"a@b\"}')"
        store.run(insert)
        val refused = assertThrows<SQLException> { store.run(insert) }
        // Only the SQLState, the vendor error code and the message are carried over, and
        // isViolation classifies the error from these.
        val error = StoreError(Cause(refused.sqlState, refused.errorCode, message = refused.message))
        assertTrue(schema.isViolation(error), "${error.messages} is a violation")
        store.run("DELETE FROM ${ddl.nodes}")
    }

    private fun stamps(store: Runner, ddl: SqlStoreDdl) {
        val statements = StoreStampStatements.of(ddl)
        statements.prepare?.let { store.run(it) }
        for (id in listOf("first", "second")) {
            // The assigned-at text ends in the id's length, 5 for "first" and 6 for "second", so
            // the expected row below shows which assignment was kept.
            store.run(statements.assignIfAbsent, StoreStamp.assignParameters(id, "2024-01-0${id.length}", StoreStamp.engine(ddl)))
        }
        assertEquals(listOf(mapOf("id" to "first", "assignedAt" to "2024-01-05")), store.rows(statements.readStamps))
    }

    /** The caller's part: runs statements with `$name` markers bound, and decodes JSON rows. */
    private class Runner(private val connection: Connection) {
        fun run(statement: DdlStatement) = run((statement as DdlStatement.Text).statement)

        fun run(sql: String, parameters: Map<String, Any?> = emptyMap()) {
            prepared(sql, parameters).use { it.execute() }
        }

        fun rows(sql: String): List<Any?> = prepared(sql, emptyMap()).use { statement ->
            val result = statement.executeQuery()
            buildList {
                while (result.next()) add(plain(CypherJson.readTree(result.getString(1))))
            }
        }

        private fun prepared(sql: String, parameters: Map<String, Any?>) =
            if (parameters.isEmpty()) connection.prepareStatement(sql)
            else {
                // Markers are bound by position in order of appearance: `VALUES ($id, $at)`
                // becomes `VALUES (?, ?)` with id at 1 and at at 2. A repeated name is bound at
                // each place, and a name missing from the map makes getValue throw.
                val names = MARKER.findAll(sql).map { it.groupValues[1] }.toList()
                connection.prepareStatement(MARKER.replace(sql, "?")).also { statement ->
                    names.forEachIndexed { i, name -> statement.setObject(i + 1, parameters.getValue(name)) }
                }
            }

        /**
         * The integral check comes before the general number check, so whole numbers become Long;
         * nulls and other node types become null.
         */
        private fun plain(node: JsonNode): Any? = when {
            node is ObjectNode -> node.properties().associate { it.key to plain(it.value) }
            node.isArray -> node.map(::plain)
            node.isTextual -> node.textValue()
            node.isBoolean -> node.booleanValue()
            node.isIntegralNumber -> node.longValue()
            node.isNumber -> node.doubleValue()
            else -> null
        }

        companion object {
            val MARKER = Regex("""\$([A-Za-z_]\w*)""")
        }
    }
}
