package org.quarevio.cypher

import org.junit.jupiter.api.Test
import org.quarevio.cypher.api.Compiled
import org.quarevio.cypher.api.CypherCompiler
import org.quarevio.cypher.api.GraphOptions
import org.quarevio.cypher.api.Store

/** The README's example, run by `mvn -q test -Dtest=ReadmeExample`: a query compiled for PostgreSQL, its SQL printed. */
class ReadmeExample {
    @Test
    fun `compile a query for PostgreSQL`() {
        // The cast fails with ClassCastException if `compile` returns anything other than
        // `Compiled`.
        val compiled = CypherCompiler.compile(
            Store.POSTGRES,
            GraphOptions("social"),
            "MATCH (p:Person {name: \$name})-[:KNOWS]->(friend) RETURN friend.name AS friend",
            mapOf("name" to "Ann"),
        ) as Compiled
        println(compiled.sql)
        println(compiled.parameters)
    }
}
