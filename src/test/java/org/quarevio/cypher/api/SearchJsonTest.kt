/*
 * Sends search requests as JSON text through SearchJson.answer and checks the JSON that comes
 * back. It covers a plan whose SQL is run on the SQLite fixture graph, an index lookup that must
 * match FullTextSearch.lookup, a refusal and an error given as exact text, and a decimal carried
 * through TypedJson.
 */
package org.quarevio.cypher.api

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.quarevio.cypher.json.CypherJson
import org.quarevio.cypher.json.ObjectNode

/** Search requests answered as JSON, as a caller sends them. */
class SearchJsonTest {

    private fun answer(request: String) = SearchJson.answer(CypherJson.readTree(request) as ObjectNode)

    /**
     * A JSON member list with no braces. It is spliced in after a request's opening brace so the
     * request names the SQLite store and the graph g.
     */
    private val graph = """"store": "sqlite", "graph": {"name": "g"}"""

    @Test
    fun `answers a plan whose SQL finds the nodes, a lookup, a refusal and an error`() {
        val plan = CypherJson.readTree(answer("""{$graph, "search": {"label": "Doc", "properties": ["title", "body"], "query": "+graph -theory"}}"""))
        val parameters = plan.get("parameters") as ObjectNode
        val found = SearchStores.sqlite("g") { connection ->
            SearchStores.found(connection, SearchPlan(plan.get("sql")!!.textValue(), null,
                parameters.properties().associate { it.key to it.value.textValue() }))
        }
        // found sorts by score, best first, then by nid, so node 5 ahead of node 1 means node 5
        // scored higher. Graph theory is dropped by -theory, and the Note-only node is dropped by
        // the label.
        assertEquals(listOf("graph: a thing", "Graph databases"), found)

        val lookup = FullTextSearch.lookup(SearchStore.POSTGRES, GraphOptions("g"), "Doc", listOf("title"))!!
        val lookedUp = CypherJson.readTree(answer(
            """{"store": "postgres", "graph": {"name": "g"}, "searchIndex": {"label": "Doc", "properties": ["title"]}}""",
        ))
        assertEquals(lookup.sql, lookedUp.get("sql")!!.textValue())
        assertEquals(lookup.parameters, (lookedUp.get("parameters") as ObjectNode).properties().associate { it.key to it.value.textValue() })

        assertEquals("""{"refusal":"A full-text query needs a word to look for: '?!' has none."}""",
            answer("""{$graph, "search": {"labels": ["Doc"], "properties": ["title"], "query": "?!"}}"""))
        assertEquals("""{"error":"No store mysql: postgres, oracle, sqlite, neo4j, memgraph or falkordb."}""",
            answer("""{"store": "mysql", "search": {}}"""))

        val decimal = StringBuilder().also { TypedJson.write(java.math.BigDecimal("1.25"), it) }.toString()
        assertEquals(BigDecimal.parseString("1.25"), TypedJson.value(CypherJson.readTree(decimal)))
    }
}
