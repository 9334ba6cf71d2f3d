package org.quarevio.cypher.api

import java.sql.Connection
import java.sql.DriverManager
import kotlin.random.Random
import org.quarevio.cypher.host.HostFunctions
import org.quarevio.cypher.host.SqliteHost
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.store.ddl.SqliteDdl

/** The caller's part for the search tests: a graph of a few labelled nodes on each store, and plans run on it. */
object SearchStores {
    /** Each node's labels and its title and body, in the order their nids are given. */
    val nodes = listOf(
        listOf("Doc") to ("Graph databases" to "A graph stores nodes and the edges between them."),
        listOf("Doc") to ("Relational tables" to "Rows and columns, joined by keys."),
        listOf("Doc") to ("Graph theory" to "Euler walked the bridges of the town."),
        listOf("Doc") to ("xgraph" to "A plotting tool."),
        listOf("Doc", "Note") to ("graph: a thing" to ""),
        listOf("Note") to ("Graph graph graph" to "graph"),
    )

    /** A graph on an in-memory SQLite with the host functions registered. */
    fun <T> sqlite(graph: String, body: (Connection) -> T): T =
        DriverManager.getConnection("jdbc:sqlite::memory:").use { connection ->
            SqliteHost.register(connection, HostFunctions.all)
            SqliteDdl(graph).ddl.forEach { run(connection, it) }
            // found maps nid n to nodes[n - 1], so the rows must go into a fresh table in list
            // order.
            written(connection, SqliteDdl(graph).nodes)
            body(connection)
        }

    /** A graph on PostgreSQL in a throwaway schema. */
    fun <T> postgres(graph: String, body: (Connection) -> T): T {
        val url = System.getenv("QUAREVIO_PG_URL") ?: "jdbc:postgresql://localhost:55432/postgres?user=postgres"
        // toULong keeps a minus sign out of the hex suffix, which an unquoted schema name cannot
        // hold. The random part keeps runs from sharing a schema.
        val schema = "search_test_" + Random.nextLong().toULong().toString(16)
        return DriverManager.getConnection(url).use { connection ->
            run(connection, "CREATE SCHEMA $schema")
            // Entered only once the schema exists, so the drop never runs for a schema that was
            // not made.
            try {
                // The test schema comes first, so the unqualified tables of the DDL are made
                // there.
                run(connection, "SET search_path TO $schema, public")
                run(connection, PostgresDdl(graph).ensuring)
                // On PostgreSQL the labels and props text are cast to jsonb. SQLite stores the
                // text as it is.
                written(connection, PostgresDdl(graph).nodes, "::jsonb")
                body(connection)
            } finally {
                // CASCADE drops the tables with the schema, also when the body throws.
                run(connection, "DROP SCHEMA $schema CASCADE")
            }
        }
    }

    /**
     * Titles and bodies go into the JSON unescaped, so none may hold a double quote or a
     * backslash. Labels become a JSON array, such as ["Doc","Note"].
     */
    private fun written(connection: Connection, table: String, cast: String = "") = nodes.forEach { (labels, text) ->
        val props = "{\"title\": \"${text.first}\", \"body\": \"${text.second}\"}"
        run(connection, "INSERT INTO $table (labels, props) VALUES (\$labels$cast, \$props$cast)",
            mapOf("labels" to labels.joinToString(",", "[", "]") { "\"$it\"" }, "props" to props))
    }

    /** Runs a statement with its `$name` markers bound by name. */
    fun run(connection: Connection, sql: String, parameters: Map<String, Any?> = emptyMap()) =
        prepared(connection, sql, parameters).use { it.execute() }

    /** The first column of each row the query gives. */
    fun column(connection: Connection, sql: String, parameters: Map<String, Any?> = emptyMap()): List<Any?> =
        prepared(connection, sql, parameters).use { statement ->
            val rows = statement.executeQuery()
            buildList { while (rows.next()) add(rows.getObject(1)) }
        }

    /** The titles of the nodes a search plan finds, best first (ties by nid). */
    fun found(connection: Connection, plan: SearchPlan): List<String> =
        column(connection, "SELECT t.nid FROM (${plan.sql}) t ORDER BY t.score DESC, t.nid", plan.parameters)
            .map { nodes[(it as Number).toInt() - 1].second.first }

    /**
     * With no parameters the SQL is left whole. Otherwise every $name becomes ?, bound in order of
     * appearance: a repeated name is bound each time, and a name missing from the map throws.
     */
    private fun prepared(connection: Connection, sql: String, parameters: Map<String, Any?>) =
        if (parameters.isEmpty()) connection.prepareStatement(sql)
        else connection.prepareStatement(MARKER.replace(sql, "?")).also { statement ->
            MARKER.findAll(sql).forEachIndexed { i, m -> statement.setObject(i + 1, parameters.getValue(m.groupValues[1])) }
        }

    /**
     * A $ followed by a digit is no marker.
     */
    private val MARKER = Regex("""\$([A-Za-z_]\w*)""")
}
