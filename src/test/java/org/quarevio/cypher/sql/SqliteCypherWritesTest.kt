/*
 * Runs the shared write queries of CypherWrites on an in-memory SQLite connection. The connection
 * registers every host function, turns foreign keys on and creates the graph's tables when the
 * field is built, and it is closed after each test.
 */
package org.quarevio.cypher.sql

import java.sql.DriverManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.quarevio.cypher.api.CypherWrites
import org.quarevio.cypher.api.Store
import org.quarevio.cypher.host.HostFunctions
import org.quarevio.cypher.host.SqliteHost
import org.quarevio.cypher.store.ddl.SqliteDdl

/** The writing queries of [CypherWrites] compiled for SQLite and run on sqlite-jdbc, its foreign keys enforced. */
class SqliteCypherWritesTest : CypherWrites() {
    override val store = Store.SQLITE

    override val connection = DriverManager.getConnection("jdbc:sqlite::memory:").also { connection ->
        SqliteHost.register(connection, HostFunctions.all)
        (listOf("PRAGMA foreign_keys = ON") + SqliteDdl(GRAPH).ddl).forEach { sql -> connection.createStatement().use { it.execute(sql) } }
    }

    @AfterEach
    fun close() = connection.close()

    @Test
    fun `an infinity is written as SQLite holds it, and NaN refused`() {
        // With x positive infinity, y is negative infinity; the expected node text shows them as
        // 9e999 and -9e999, and the next query checks that x stays above 1.0e308 and y equals the
        // negation of x.
        run("CREATE ({x: \$x, y: -\$x})", mapOf("x" to Double.POSITIVE_INFINITY))
        assertEquals(listOf("[] {\"x\": 9e999, \"y\": -9e999}"), nodes())
        assertEquals(listOf("""{"far":true}"""), rows("MATCH (n) RETURN n.x > 1.0e308 AND n.y = -n.x AS far"))
        // A NaN is refused even when it sits inside a list parameter rather than being passed
        // directly.
        assertTrue(refusal("MATCH (n) SET n.x = \$x[0]", mapOf("x" to listOf(Double.NaN))).startsWith("A statement that writes is given NaN, which SQLite's JSON holds as no number"))
    }
}
