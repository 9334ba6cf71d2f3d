/*
 * Runs the shared writing tests against a live PostgreSQL graph. One connection is opened before
 * all tests and made to hold the graph's tables. The graph's edge and node tables are emptied
 * before each test, and the connection is closed after all tests.
 */
package org.quarevio.cypher.api

import java.sql.Connection
import java.sql.DriverManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.quarevio.cypher.store.ddl.PostgresDdl

/** Writing queries compiled for PostgreSQL, run on a real one, and checked by reading the graph's tables back. */
class CypherWritesTest : CypherWrites() {
    override val store = Store.POSTGRES

    /**
     * Every test and the per-test truncation go through this one companion-held connection, so
     * they see each other's writes.
     */
    override val connection get() = shared

    @Test
    fun `nan and the infinities are refused in writes, which jsonb cannot hold`() {
        // The second case shows the refusal reaches a non-finite value nested inside a list
        // parameter, even when only one element is read.
        assertTrue(refusal("CREATE ({x: \$x})", mapOf("x" to Double.NaN)).startsWith("A statement that writes is given NaN or an infinity"))
        assertTrue(refusal("MATCH (n) SET n.x = \$x[0]", mapOf("x" to listOf(Double.NEGATIVE_INFINITY))).startsWith("A statement that writes is given NaN"))
        // A refused statement leaves the graph without any node.
        assertEquals(emptyList<String>(), nodes())
    }

    @BeforeEach
    fun empty() {
        // Both tables are emptied in one statement, so each test starts on an empty graph.
        connection.createStatement().use { it.execute("TRUNCATE ${GRAPH}_edge, ${GRAPH}_node") }
    }

    companion object {
        private lateinit var shared: Connection

        @BeforeAll
        @JvmStatic
        fun graph() {
            // The QUAREVIO_PG_URL environment variable wins, and the local default is used only
            // when it is unset.
            shared = DriverManager.getConnection(System.getenv("QUAREVIO_PG_URL") ?: "jdbc:postgresql://localhost:55432/postgres?user=postgres")
            shared.createStatement().use { it.execute(PostgresDdl(GRAPH).ensuring) }
        }

        @AfterAll
        @JvmStatic
        fun close() = shared.close()
    }
}
